/*
 * Holds a list of Fav entries under the JSON field "wink" and a separate list of UserDTO objects;
 * both start empty.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Winks {

    @Expose
    private java.util.List<Fav> wink = new ArrayList<Fav>();
    private List<UserDTO> users=new ArrayList<>();

    public java.util.List<Fav> getFav() {
        return wink;
    }

    public void setFav(java.util.List<Fav> fav) {
        this.wink = fav;
    }

    public List<UserDTO> getUsers() {
        return users;
    }

    public void setUsers(List<UserDTO> pUsers) {
        this.users = pUsers;
    }
}
