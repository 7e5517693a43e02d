package org.braretec.tunnelyrefab.worlds;

/**
 * A world the backend offers, made from a row of its worlds table.
 */
public class WorldInfo {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
