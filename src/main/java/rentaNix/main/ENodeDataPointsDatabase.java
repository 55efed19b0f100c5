package rentaNix.main;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.interfac.ENodeDeviceSettings;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The project's data points: every real point under its ID {@code deviceID,objectClass,objectNumber},
 * and every reference with the real point it is mapped to.
 */
public class ENodeDataPointsDatabase {

    /** The first object number given to a point that asks for none. */
    private static final int FIRST_OBJECT_NUMBER = 100;

    private final ENodeModuleSettingsManager moduleSettingsManager;
    /**
     * Keys are the IDs. The map is not final because renumbering and rekeying replace it.
     */
    private LinkedHashMap<String, ENodeDataPoint> points = new LinkedHashMap<>();
    private final ArrayList<ENodeDataPointReference> references = new ArrayList<>();

    /**
     * Creates an empty database.
     *
     * @param moduleSettingsManager gives the device ID of each point's owner
     */
    public ENodeDataPointsDatabase(ENodeModuleSettingsManager moduleSettingsManager) {
        this.moduleSettingsManager = moduleSettingsManager;
    }

    /**
     * Adds a point. A real point gets the ID {@code deviceID,objectClass,n}: n is the desired
     * number when it is given and free for that device and class, otherwise the smallest free
     * number from 100. A reference is stored with its mapping.
     *
     * @param point the point to add
     * @param desiredObjectNumber the desired object number, or null
     * @throws IllegalArgumentException when the point is already stored or its owner has no device
     */
    public void addDataPoint(AENodeDataPoint point, Integer desiredObjectNumber) {
        if (point.isReference()) {
            if (containsReference(point)) {
                throw new IllegalArgumentException("Data point already stored: " + point);
            }
            references.add(point.asReference());
            return;
        }
        ENodeDataPoint realPoint = (ENodeDataPoint) point;
        // The duplicate check only looks under the point's current ID. A point stored under
        // another key, or never given an ID, passes.
        if (realPoint.getID() != null && points.get(realPoint.getID()) == realPoint) {
            throw new IllegalArgumentException("Data point already stored: " + point);
        }
        ENodeDeviceSettings settings = moduleSettingsManager.getDeviceSettings(point.getOwnerModule());
        if (settings == null) {
            throw new IllegalArgumentException("Data point has no device: " + point);
        }
        // The key is device ID, class and number joined by commas. Every later split relies on
        // that: the device ID is before the first comma, the number after the last.
        String prefix = settings.getDeviceID() + "," + point.getObjectClass() + ",";
        int number;
        // The desired number is used only if free. Otherwise the scan starts at 100: with 100 and
        // 101 taken for "7,AI," the point gets "7,AI,102". A number below 100 is given only when
        // asked for.
        if (desiredObjectNumber != null && !points.containsKey(prefix + desiredObjectNumber)) {
            number = desiredObjectNumber;
        } else {
            number = FIRST_OBJECT_NUMBER;
            while (points.containsKey(prefix + number)) {
                number++;
            }
        }
        realPoint.setID(prefix + number);
        points.put(realPoint.getID(), realPoint);
    }

    /**
     * Stores a point read from a project file without renumbering it.
     *
     * @param point the loaded point
     * @param savedId the saved ID of a real point; null for a reference
     */
    public void addDataPoint_loading(AENodeDataPoint point, String savedId) {
        // Loading skips the duplicate check and the free-number search. A saved ID already present
        // replaces the point stored under it.
        if (point.isReference()) {
            references.add(point.asReference());
        } else {
            if (savedId == null) {
                throw new IllegalArgumentException("Real data point without ID: " + point);
            }
            ENodeDataPoint realPoint = (ENodeDataPoint) point;
            realPoint.setID(savedId);
            points.put(savedId, realPoint);
        }
    }

    /**
     * Removes a point; an absent point is ignored.
     *
     * @param point the point to remove
     */
    public void removeDataPoint(AENodeDataPoint point) {
        if (point.isReference()) {
            references.removeIf(reference -> reference == point);
        } else if (points.get(((ENodeDataPoint) point).getID()) == point) {
            points.remove(((ENodeDataPoint) point).getID());
        } else {
            points.values().removeIf(realPoint -> realPoint == point);
        }
    }

    /**
     * Removes points; absent points are ignored.
     *
     * @param pointList the points to remove
     */
    public void removeDataPoints(Collection<? extends AENodeDataPoint> pointList) {
        for (AENodeDataPoint point : pointList) {
            removeDataPoint(point);
        }
    }

    /**
     * @param id a point ID
     * @return the real point with that ID, or null
     */
    public ENodeDataPoint getDataPointById(String id) {
        return id == null ? null : points.get(id);
    }

    /**
     * @return every real point
     */
    public ArrayList<ENodeDataPoint> getDataPoints() {
        // This is a copy, so callers can change the list without touching the store.
        return new ArrayList<>(points.values());
    }

    /**
     * @return every reference
     */
    public ArrayList<ENodeDataPointReference> getReferences() {
        return new ArrayList<>(references);
    }

    /**
     * Maps a reference to a real point, storing the reference when it is not stored yet.
     *
     * @param reference the reference
     * @param mappedPoint the point it is mapped to
     */
    public void addMapping(ENodeDataPointReference reference, ENodeDataPoint mappedPoint) {
        reference.setMappedPoint(mappedPoint);
        // -1 marks an unmapped reference.
        reference.setMappingObjectNumber(mappedPoint == null ? -1 : mappedPoint.getObjectNumber());
        if (!containsReference(reference)) {
            references.add(reference);
        }
    }

    /**
     * Maps a reference loaded with a cloned or pasted module.
     *
     * @param reference the reference
     * @param mappedPoint the point it is mapped to
     */
    public void addMapping_loading(ENodeDataPointReference reference, ENodeDataPoint mappedPoint) {
        addMapping(reference, mappedPoint);
    }

    /**
     * Maps a reference loaded with a project; after the last one the mapping object numbers are
     * recalculated.
     *
     * @param reference the reference
     * @param mappedPoint the point it is mapped to
     * @param isLast true for the call after the last mapping
     */
    public void addMapping_loadingForOpenConfig(ENodeDataPointReference reference, ENodeDataPoint mappedPoint,
            boolean isLast) {
        addMapping(reference, mappedPoint);
        if (isLast) {
            // The recalculation runs once, after every mapping of the project is in place.
            calculateMappingObjectNumber();
        }
    }

    /**
     * @param pointList the points to be deleted
     * @return the references outside the list that are mapped to real points in the list
     */
    public ArrayList<AENodeDataPoint> getAffectedPointsByDeleting(Collection<? extends AENodeDataPoint> pointList) {
        // Both lookups are by identity. References that are themselves in the list are left out
        // because they go too.
        Set<AENodeDataPoint> deleted = identitySet(pointList);
        ArrayList<AENodeDataPoint> affected = new ArrayList<>();
        for (ENodeDataPointReference reference : references) {
            if (!deleted.contains(reference) && reference.getMappedPoint() != null
                    && deleted.contains(reference.getMappedPoint())) {
                affected.add(reference);
            }
        }
        return affected;
    }

    /**
     * @param pointList the points to be deleted
     * @return the real points in the list that references outside the list are mapped to
     */
    public ArrayList<AENodeDataPoint> getAffectPointsByDeleting(Collection<? extends AENodeDataPoint> pointList) {
        // The identity set keeps each real point once, in the order of its first affected
        // reference.
        Set<AENodeDataPoint> affecting = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<AENodeDataPoint> affect = new ArrayList<>();
        for (AENodeDataPoint reference : getAffectedPointsByDeleting(pointList)) {
            ENodeDataPoint mappedPoint = reference.asReference().getMappedPoint();
            if (affecting.add(mappedPoint)) {
                affect.add(mappedPoint);
            }
        }
        return affect;
    }

    /**
     * Renumbers points: each listed point gets the ID {@code deviceID,objectClass,newNumber}.
     *
     * @param newObjectNumberById the new object number of each current ID
     */
    public void updateStore(Map<String, Integer> newObjectNumberById) {
        // A new map is built because the key is the ID. It keeps the insertion order. Only the
        // text after the last comma is replaced: "7,AI,100" with 5 becomes "7,AI,5".
        LinkedHashMap<String, ENodeDataPoint> renumbered = new LinkedHashMap<>();
        for (Map.Entry<String, ENodeDataPoint> entry : points.entrySet()) {
            ENodeDataPoint point = entry.getValue();
            Integer newNumber = newObjectNumberById.get(entry.getKey());
            if (newNumber != null) {
                String id = entry.getKey();
                point.setID(id.substring(0, id.lastIndexOf(',') + 1) + newNumber);
            }
            renumbered.put(point.getID(), point);
        }
        points = renumbered;
    }

    /**
     * Brings every real point's ID up to date with its owner's device ID, keeping class and number,
     * then sets each reference's mapping object number to its mapped point's object number (-1 when
     * unmapped).
     */
    public void calculateMappingObjectNumber() {
        LinkedHashMap<String, ENodeDataPoint> rekeyed = new LinkedHashMap<>();
        for (ENodeDataPoint point : points.values()) {
            ENodeDeviceSettings settings = moduleSettingsManager.getDeviceSettings(point.getOwnerModule());
            String id = point.getID();
            // Only the text before the first comma is replaced: "3,AI,100" for device 7 becomes
            // "7,AI,100". A point without device settings, or an ID without a comma, keeps its ID.
            if (settings != null && id.indexOf(',') >= 0) {
                point.setID(settings.getDeviceID() + id.substring(id.indexOf(',')));
            }
            rekeyed.put(point.getID(), point);
        }
        points = rekeyed;
        // This runs after the rekeying so each reference reads its mapped point's final state.
        for (ENodeDataPointReference reference : references) {
            ENodeDataPoint mappedPoint = reference.getMappedPoint();
            reference.setMappingObjectNumber(mappedPoint == null ? -1 : mappedPoint.getObjectNumber());
        }
    }

    /**
     * @return the SHA-256 hash, in hex, of the sorted point IDs and mapping lines
     *         ({@code referenceOwnerLocation->mappedID})
     */
    public String generateHash() {
        // Each reference adds "location->mappedID", ending in "->" when unmapped. Sorting makes
        // the hash independent of insertion and storing order.
        ArrayList<String> lines = new ArrayList<>(points.keySet());
        for (ENodeDataPointReference reference : references) {
            ENodeDataPoint mappedPoint = reference.getMappedPoint();
            lines.add(reference.getOwnerModule().getTreeNode().getTreeLocationStringFull() + "->"
                    + (mappedPoint == null ? "" : mappedPoint.getID()));
        }
        Collections.sort(lines);
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two hex digits per byte give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private boolean containsReference(AENodeDataPoint point) {
        for (ENodeDataPointReference reference : references) {
            if (reference == point) {
                return true;
            }
        }
        return false;
    }

    private static Set<AENodeDataPoint> identitySet(Collection<? extends AENodeDataPoint> pointList) {
        Set<AENodeDataPoint> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(pointList);
        return set;
    }
}
