/*
 * Carries one LoginHelper.WxUser in a public mutable field set by the constructor.
 */
package com.britenia.zanplayer.api.model;

import com.britenia.zanplayer.business.login.model.LoginHelper;

public class RegConfirmEvent {

    public RegConfirmEvent(LoginHelper.WxUser user) {
        this.user = user;
    }

    public LoginHelper.WxUser user;

}
