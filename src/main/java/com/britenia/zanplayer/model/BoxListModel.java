/*
 * Wraps a list of BoxModel entries with the inherited error code.
 */
package com.britenia.zanplayer.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BoxListModel extends BaseModel implements Serializable {

    public ArrayList<BoxModel> mItems;

}
