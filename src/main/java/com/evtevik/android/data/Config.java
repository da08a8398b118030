/*
 * Gson data model for the server configuration: a minimum app version read from JSON key
 * min_app_version, and a game configuration read from key game_config.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config {
    @Expose
    @SerializedName("min_app_version")
    private MinAppVersion minAppVersion;

    /**
     *
     * @return
     * The minAppVersion
     */
    public MinAppVersion getMinAppVersion() {
        return minAppVersion;
    }

    /**
     *
     * @param minAppVersion
     * The min_app_version
     */
    public void setMinAppVersion(MinAppVersion minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    @Expose
    private GameConfig game_config;

    /**
     *
     * @return
     * The game
     */
    public GameConfig getGame() {
        return game_config;
    }

    /**
     *
     * @param game
     * The game
     */
    public void setGame(GameConfig game) {
        this.game_config = game;
    }

}
