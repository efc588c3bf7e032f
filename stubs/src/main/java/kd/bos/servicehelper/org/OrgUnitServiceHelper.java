// Stand-in of the platform's org structure helper. Answers from store rows of bos_org_structure
// (view: the view type, e.g. "10" or "15"; org; parent), one row per org in each view it belongs to.
// An org has the function of a view when it has a row in that view. An org's superiors in a view
// follow the parents in that view; an org outside the view climbs the parents of its other views
// up to the first org of the view. The root org is the org of a row without parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class OrgUnitServiceHelper {
    private static final String STRUCTURE = "bos_org_structure";

    private OrgUnitServiceHelper() {
    }

    private static String view(Object v) {
        String s = String.valueOf(v).trim();
        return s.matches("\\d+") ? String.valueOf(Long.parseLong(s)) : s;
    }

    private static boolean inView(DynamicObject row, String view) {
        return view(row.getString("view")).equals(view(view));
    }

    /** The org's parent in the view, or 0 when it has none there. */
    private static long parentIn(String view, long orgId) {
        for (DynamicObject row : Store.all(STRUCTURE)) {
            if (inView(row, view) && row.getLong("org") == orgId) {
                return row.getLong("parent");
            }
        }
        return 0L;
    }

    public static boolean checkOrgFunction(long orgId, String view) {
        return Store.all(STRUCTURE).stream().anyMatch(r -> inView(r, view) && r.getLong("org") == orgId);
    }

    /** The superiors of the org in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String view, long orgId) {
        List<Long> result = new ArrayList<>();
        long org = orgId;
        if (!checkOrgFunction(orgId, view)) {
            org = firstOfViewAbove(view, orgId);
            if (org == 0L) {
                return result;
            }
            result.add(org);
        }
        for (long p = parentIn(view, org); p != 0L && !result.contains(p) && p != orgId; p = parentIn(view, p)) {
            result.add(p);
        }
        return result;
    }

    /** The nearest org of the view above an org outside it, climbing the parents of its other views. */
    private static long firstOfViewAbove(String view, long orgId) {
        Set<Long> seen = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>();
        level.add(orgId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : Store.all(STRUCTURE)) {
                long p = row.getLong("parent");
                if (level.contains(row.getLong("org")) && p != 0L && seen.add(p)) {
                    if (checkOrgFunction(p, view)) {
                        return p;
                    }
                    next.add(p);
                }
            }
            level = next;
        }
        return 0L;
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String view, List<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        for (Long org : orgIds) {
            List<Long> sup = getAllSuperiorOrgs(view, org);
            if (!sup.isEmpty()) {
                result.put(org, sup.get(0));
            }
        }
        return result;
    }

    public static List<Long> getAllSubordinateOrgs(Long view, Collection<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(String.valueOf(view), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String view, Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : Store.all(STRUCTURE)) {
                long org = row.getLong("org");
                if (inView(row, view) && level.contains(row.getLong("parent")) && !orgIds.contains(org) && result.add(org)) {
                    next.add(org);
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The org of the first structure row without parent, or 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject row : Store.all(STRUCTURE)) {
            if (row.getLong("parent") == 0L && row.getLong("org") != 0L) {
                return row.getLong("org");
            }
        }
        return 0L;
    }
}
