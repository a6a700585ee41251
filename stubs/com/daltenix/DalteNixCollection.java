// Stand-in for the recognition SDK's collection (com.daltenix): the token it was set with.
package com.daltenix;

public class DalteNixCollection {
    final String token;

    DalteNixCollection(String token) {
        this.token = token;
    }
}
