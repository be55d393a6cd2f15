/*
 * Inflates the fragment_player_comment layout as this fragment's view. The lifecycle overrides
 * only pass through to the base class, and both NetworkStatusReceiver.INetworkChanged callbacks
 * have empty bodies.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;

public class PlayerCommentFragment extends BaseFragment implements NetworkStatusReceiver.INetworkChanged {


	private NetworkStatusReceiver networkStatusReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself; passing container still lets the layout's root parameters resolve.
		View view = inflater.inflate(R.layout.fragment_player_comment, container, false);
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onNetworkChanged(String network) {

	}

	@Override
	public void onNetworkUnavailable() {

	}

}
