/**
 * Holds one section of a level or map chunk, tagged 0 to 5 by the constructor used; the getter
 * must match getType() or its cast throws ClassCastException.
 */
public class Layer {
    private final int type;
    private final Object value;

    /**
     * Types: 0 tile layer, 1 tile map, 2 tile grid, 3 tile map 2, 4 object layer, 5 blank section.
     */
    private Layer(int type, Object value) {
        // Each public constructor fixes the tag, so type always matches the class of value.
        this.type = type;
        this.value = value;
    }

    public Layer(TileLayer layer) {
        this(0, layer);
    }

    public Layer(TileMap map) {
        this(1, map);
    }

    public Layer(TileGridLayer grid) {
        this(2, grid);
    }

    public Layer(TileMap2 map) {
        this(3, map);
    }

    public Layer(ObjectLayer objects) {
        this(4, objects);
    }

    public Layer(BlankSection section) {
        this(5, section);
    }

    public int getType() {
        return type;
    }

    public TileLayer getTileLayer() {
        return (TileLayer) value;
    }

    public TileMap getTileMap() {
        return (TileMap) value;
    }

    public TileGridLayer getTileGridLayer() {
        return (TileGridLayer) value;
    }

    public TileMap2 getTileMap2() {
        return (TileMap2) value;
    }

    /**
     * Returns the object layer of type 4. Like every getter here, a mismatched type throws
     * ClassCastException.
     */
    public ObjectLayer getVariantSet() {
        return (ObjectLayer) value;
    }

    public BlankSection getBlankSection() {
        return (BlankSection) value;
    }
}
