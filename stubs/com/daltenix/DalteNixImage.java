// Stand-in for the recognition SDK's matched picture (com.daltenix): the address of its 120 px thumbnail.
package com.daltenix;

public class DalteNixImage {
    private final String thumbnail120;

    DalteNixImage(String thumbnail120) {
        this.thumbnail120 = thumbnail120;
    }

    public String getThumbnail120URL() { return thumbnail120; }
}
