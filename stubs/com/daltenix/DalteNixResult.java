// Stand-in for the recognition SDK's search result (com.daltenix): a score, the matched picture and the item.
package com.daltenix;

public class DalteNixResult {
    private final int score;
    private final DalteNixImage image;
    private final DalteNixItem item;

    DalteNixResult(int score, DalteNixImage image, DalteNixItem item) {
        this.score = score;
        this.image = image;
        this.item = item;
    }

    public int getScore() { return score; }

    public DalteNixImage getMatchedImage() { return image; }

    public DalteNixItem getItem() { return item; }
}
