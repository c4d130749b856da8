package vn.talrolor.vpnpro.database;

/**
 * A country's marker on the world map: x and y on the 800x400 reference map, and the index of the
 * regional map drawable (background_wm_<mapindex>).
 */
public class VirtualLocation {
    private int x;
    private int y;
    private int mapindex;

    public VirtualLocation(int x, int y, int mapindex) {
        this.x = x;
        this.y = y;
        this.mapindex = mapindex;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMapindex() {
        return mapindex;
    }
}
