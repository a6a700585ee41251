// Stand-in for the recognition SDK's cloud collection listener (com.daltenix).
package com.daltenix;

public interface SetCloudCollectionListener {
    void collectionReady();
    void setCollectionFailed(DalteNixError error);
}
