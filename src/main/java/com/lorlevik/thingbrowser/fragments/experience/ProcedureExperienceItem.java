/*
 * Extends the experience list item with a procedure status, a resource id and an organization id,
 * and adds the status to the comparison.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import com.lorlevik.thingbrowser.database.OfflineProceduresDao;

public class ProcedureExperienceItem extends ExperienceItem {
    /**
     * Package-private fields, set by the constructor and exposed through getters.
     */
    OfflineProceduresDao.ProcedureStatus procedureStatus;
    String resourceId;
    String organizationId;

    ProcedureExperienceItem(int id, String description, String url, String localUrl, String title,
                       String thumbnailUrl, String localDirectoryName, OfflineProceduresDao.ProcedureStatus procedureStatus, int lastUpdated, String resourceId, String organizationId) {
        super(id, description, url, localUrl, title, thumbnailUrl, localDirectoryName, lastUpdated);

        this.procedureStatus = procedureStatus;
        this.resourceId = resourceId;
        this.organizationId = organizationId;
    }

    public OfflineProceduresDao.ProcedureStatus getProcedureStatus() {
        return procedureStatus;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    @Override
    public boolean equalsItem(ExperienceItem o){
        // The cast runs only after the base comparison has passed. procedureStatus must be
        // non-null here, since equals is called on it.
        return super.equalsItem(o) && this.procedureStatus.equals(((ProcedureExperienceItem) o).getProcedureStatus());
    }
}
