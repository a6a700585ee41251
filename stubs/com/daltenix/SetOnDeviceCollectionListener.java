// Stand-in for the recognition SDK's on-device collection listener (com.daltenix).
package com.daltenix;

import java.util.List;

public interface SetOnDeviceCollectionListener {
    void collectionReady(List<DalteNixError> errors);
    void setCollectionFailed(DalteNixError error);
    void setCollectionProgress(double progress);
}
