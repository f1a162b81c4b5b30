// Stand-in for the kd.bos platform: the org tree, read from the parent references of the bos_org
// records in the stand-in's RecordStore. The stand-in keeps one org view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RecordStore;

public class OrgUnitServiceHelper {

    /** The ids of every org above orgId, nearest first, in a new mutable list. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = RecordStore.find(orgId);
        long parentId = org == null ? 0L : org.getLong("parent");
        while (parentId != 0 && !superiors.contains(parentId)) {
            superiors.add(parentId);
            org = RecordStore.find(parentId);
            parentId = org == null ? 0L : org.getLong("parent");
        }
        return superiors;
    }
}
