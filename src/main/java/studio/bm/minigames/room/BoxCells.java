/*
 * Box arithmetic for the game corner: where a room's centre may go so that the room stays inside
 * the world border, and a walk over every cell of an inclusive box that tells the shell cells from
 * the interior.
 */
package studio.bm.minigames.room;

/** Cell helpers shared by spotFor and fill. */
public final class BoxCells {

    /** Receives one cell of a box; wall is true for a cell on the box's faces (or every cell when solid). */
    @FunctionalInterface
    public interface Visitor {
        void cell(int x, int y, int z, boolean wall);
    }

    private BoxCells() {
    }

    /**
     * The centre column nearest {@code preferred} for a room {@code size} wide that starts at
     * {@code centre - size / 2}, keeping at least {@code margin} blocks inside both border edges.
     * A border too narrow for that gets its middle; the border check then refuses the build
     * only if the room itself does not fit.
     */
    public static int centreInside(int preferred, double min, double max, int size, int margin) {
        long lowest = (long) Math.ceil(min + margin) + size / 2;
        long highest = (long) Math.floor(max - margin) - size + size / 2;
        if (lowest > highest) {
            return (int) Math.floor((min + max) / 2);
        }
        return (int) Math.max(lowest, Math.min(highest, preferred));
    }

    /** Visits every cell of the inclusive box once; with hollow, only the face cells are walls. */
    public static void forEach(int x1, int y1, int z1, int x2, int y2, int z2, boolean hollow, Visitor visitor) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    boolean face = x == x1 || x == x2 || y == y1 || y == y2 || z == z1 || z == z2;
                    visitor.cell(x, y, z, !hollow || face);
                }
            }
        }
    }
}
