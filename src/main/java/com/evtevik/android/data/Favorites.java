/*
 * Model holding Gson-exposed Fav entries plus a list of UserDTO objects; both start as empty
 * ArrayLists.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Favorites {
    @Expose
    private List<Fav> fav = new ArrayList<>();

    /**
     *
     * @return
     * The fav
     */
    public List<Fav> getFav() {
        return fav;
    }

    /**
     *
     * @param fav
     * The fav
     */
    public void setFav(List<Fav> fav) {
        this.fav = fav;
    }

    private List<UserDTO> users;

    /**
     *
     * @return
     * The users
     */
    public List<UserDTO> getUsers() {
        return users;
    }

    /**
     *
     * @param pUsers
     * The users
     */
    public void setUsers(List<UserDTO> pUsers) {
        this.users = pUsers;
    }

    public Favorites() {
        users = new ArrayList<>();
    }

}
