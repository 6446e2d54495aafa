/* Stand-in for the Adobe player SDK's DRMLicense, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

import java.util.Date;

public class DRMLicense {
    private final Date offlineStorageStartDate;
    private final Date offlineStorageEndDate;

    public DRMLicense(Date offlineStorageStartDate, Date offlineStorageEndDate) {
        this.offlineStorageStartDate = offlineStorageStartDate;
        this.offlineStorageEndDate = offlineStorageEndDate;
    }

    public Date getOfflineStorageStartDate() {
        return offlineStorageStartDate;
    }

    public Date getOfflineStorageEndDate() {
        return offlineStorageEndDate;
    }
}
