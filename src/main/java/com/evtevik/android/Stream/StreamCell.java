/*
 * Plain data holder for one stream row: a styled title, a subtitle, a player list, a time label, a
 * color int and an image resource id. Setters store values as given, with no checks.
 */
package com.evtevik.android.Stream;

import android.text.Spanned;

import com.evtevik.android.data.Player;

import java.util.List;

public class StreamCell {

    public Spanned getTitle() {
        return Title;
    }

    public void setTitle(Spanned pTitle) {
        Title = pTitle;
    }

    Spanned Title;

    public String getSubtitle() {
        return Subtitle;
    }

    public void setSubtitle(String pSubtitle) {
        Subtitle = pSubtitle;
    }

    String Subtitle;

    public List<Player> getPlayerList() {
        return mPlayerList;
    }

    public void setPlayerList(List<Player> pPlayerList) {
        // Stores the caller's list reference, so later changes to that list show through
        // getPlayerList.
        this.mPlayerList = pPlayerList;
    }

    List<Player> mPlayerList;

    public String getTimeLabel() {
        return TimeLabel;
    }

    public void setTimeLabel(String pTimeLabel) {
        TimeLabel = pTimeLabel;
    }

    String TimeLabel;

    public int getColor() {
        return Color;
    }

    public void setColor(int pColor) {
        Color = pColor;
    }

    /**
     * Holds an int color value as passed in, not a resource id.
     */
    int Color;


    public int getImageResource() {
        return mImageResource;
    }

    public void setImageResource(int pImageResource) {
        mImageResource = pImageResource;
    }

    /**
     * Holds a resource id to be resolved by the caller; zero when never set.
     */
    private int mImageResource;
}
