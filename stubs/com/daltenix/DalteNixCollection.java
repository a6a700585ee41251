// Stand-in for the recognition SDK's collection (com.daltenix): the token and name it was set with.
package com.daltenix;

public class DalteNixCollection {
    final String token;
    final String name;

    DalteNixCollection(String token, String name) {
        this.token = token;
        this.name = name;
    }
}
