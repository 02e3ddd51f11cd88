/*
 * Builds and runs server commands that summon, move and remove text and block display entities for
 * one table. Every entity summoned carries the bmg tag and this table's tag. It also carries
 * either a unique piece tag or a role suffix (_hl, _ctl, _label). Every teleport and removal
 * selects by tag inside the table's bounding volume, so entities with the same tag outside that
 * volume are never touched. Commands run through a silent server source bound to the given level.
 */
package studio.bm.minigames.table;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Draws a table with display entities through server commands. */
public final class DisplayRenderer {

    private static final String NO_ROTATION = "left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f]";
    /**
     * HTML escaping is turned off so characters such as <, >, & and = stay literal in the text
     * JSON instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String tag;
    private final String volume;
    /**
     * Starts from the low 24 bits of the clock and increases by one for each piece, so each piece
     * tag is distinct within this renderer.
     */
    private long counter = System.nanoTime() & 0xFFFFFF;

    public DisplayRenderer(String tag, BlockPos one, BlockPos two) {
        this.tag = tag;
        this.volume = volume(one, two);
    }

    /** Area selectors confine every whole-table command to this one table. */
    public static String volume(BlockPos one, BlockPos two) {
        // Uses the lower corner plus the absolute extents. Corners (10,64,5) and (7,66,9) give
        // ,x=7,y=64,z=5,dx=3,dy=2,dz=4. The leading comma lets select append this after the tag
        // filter.
        return ",x=" + Math.min(one.getX(), two.getX())
                + ",y=" + Math.min(one.getY(), two.getY())
                + ",z=" + Math.min(one.getZ(), two.getZ())
                + ",dx=" + Math.abs(two.getX() - one.getX())
                + ",dy=" + Math.abs(two.getY() - one.getY())
                + ",dz=" + Math.abs(two.getZ() - one.getZ());
    }

    public static String text(String content, String color) {
        JsonObject json = new JsonObject();
        json.addProperty("text", content);
        json.addProperty("color", color);
        return GSON.toJson(json);
    }

    /** Locale.ROOT keeps coordinates dot-decimal on comma-decimal servers. */
    private static String num(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    public static void run(ServerLevel level, String command) {
        // Suppressed output keeps the many summon and kill commands from echoing back. withLevel
        // makes coordinates and selectors resolve in this level.
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withLevel(level)
                .withSuppressedOutput();
        level.getServer().getCommands().performPrefixedCommand(source, command);
    }

    private String select(String selectorTag) {
        return "@e[tag=" + selectorTag + volume + "]";
    }

    /**
     * Spawns a text piece, with a flat base block beneath it when a base is
     * given. Returns the piece's own tag.
     */
    public String piece(ServerLevel level, double x, double y, double z, String glyph, String color, String base) {
        // A counter of 35 in base 36 is z, so table t gets the piece tag t_ez. The counter then
        // advances so the next piece gets a different tag.
        String own = tag + "_e" + Long.toString(counter++, 36);
        String tags = "Tags:[\"bmg\",\"" + tag + "\",\"" + own + "\"]";
        if (base != null) {
            // The base slab is 0.64 wide and shifted by -0.32, which centres it on the piece
            // position. teleport_duration makes later tp moves glide instead of jump.
            run(level, "summon minecraft:block_display " + num(x) + " " + num(y) + " " + num(z)
                    + " {block_state:\"" + base + "\",teleport_duration:6,brightness:{sky:15,block:15}"
                    + ",transformation:{" + NO_ROTATION
                    + ",translation:[-0.32f,0f,-0.32f],scale:[0.64f,0.1f,0.64f]}," + tags + "}");
        }
        // The glyph sits 0.08 above the base at scale 3.2. The vertical billboard turns it toward
        // viewers about the upright axis only.
        run(level, "summon minecraft:text_display " + num(x) + " " + num(y) + " " + num(z)
                + " {text:" + text(glyph, color)
                + ",billboard:\"vertical\",shadow:" + (isLight(color) ? "1b" : "0b")
                + ",background:0,teleport_duration:6,brightness:{sky:15,block:15}"
                + ",transformation:{" + NO_ROTATION
                + ",translation:[0f,0.08f,0f],scale:[3.2f,3.2f,3.2f]}," + tags + "}");
        return own;
    }

    /** True when the hex colour's channel sum exceeds 600; malformed colours count as dark. */
    static boolean isLight(String color) {
        try {
            // substring(1) drops the leading #. #FFFFFF sums to 765 and counts as light, and
            // #808080 sums to 384 and does not. Null, empty or non-hex strings throw and land in
            // the catch.
            int rgb = Integer.parseInt(color.substring(1), 16);
            return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) > 600;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void move(ServerLevel level, String selectorTag, double x, double y, double z) {
        // Teleports every entity with that tag inside the table volume. A piece's own tag moves
        // one entity, and a shared tag moves all that carry it.
        run(level, "tp " + select(selectorTag) + " " + num(x) + " " + num(y) + " " + num(z));
    }

    public void kill(ServerLevel level, String selectorTag) {
        run(level, "kill " + select(selectorTag));
    }

    public void killAll(ServerLevel level) {
        // Selecting by the table tag also removes markers and labels, because they carry that tag
        // too.
        run(level, "kill " + select(tag));
    }

    /** A flat marker block on top of the square at the given position. */
    public void marker(ServerLevel level, int x, int y, int z, String blockState) {
        // Raised 0.005 above the block top so it sits on the surface. The 0.06 offset and 0.88
        // scale leave an equal 0.06 margin on each side of the square.
        run(level, "summon minecraft:block_display " + num(x) + " " + num(y + 1.005) + " " + num(z)
                + " {block_state:\"" + blockState + "\",brightness:{sky:15,block:15}"
                + ",transformation:{" + NO_ROTATION
                + ",translation:[0.06f,0f,0.06f],scale:[0.88f,0.04f,0.88f]}"
                + ",Tags:[\"bmg\",\"" + tag + "\",\"" + tag + "_hl\"]}");
    }

    public void clearMarkers(ServerLevel level) {
        run(level, "kill " + select(tag + "_hl"));
    }

    public void clearControlLabels(ServerLevel level) {
        run(level, "kill " + select(tag + "_ctl"));
    }

    public void faceLabel(ServerLevel level, double x, double y, double z, float yaw, String content, String color, float scale) {
        // Yaw and scale are joined with Java's own float formatting, not num. The fixed billboard
        // keeps the label at the given yaw instead of turning it toward viewers.
        run(level, "summon minecraft:text_display " + num(x) + " " + num(y) + " " + num(z)
                + " {Rotation:[" + yaw + "f,0f],text:" + text(content, color)
                + ",billboard:\"fixed\",shadow:1b,line_width:72,alignment:\"center\""
                + ",brightness:{sky:15,block:15},transformation:{" + NO_ROTATION
                + ",translation:[0f,0f,0f],scale:["
                + scale + "f," + scale + "f," + scale + "f]}"
                + ",Tags:[\"bmg\",\"" + tag + "\",\"" + tag + "_ctl\"]}");
    }

    public void label(ServerLevel level, double x, double y, double z, String content, String color, float scale) {
        // Labels carry _label, which neither clear method selects, so they are removed only by
        // killAll or by killing that tag.
        run(level, "summon minecraft:text_display " + num(x) + " " + num(y) + " " + num(z)
                + " {text:" + text(content, color)
                + ",billboard:\"center\",shadow:1b,line_width:220,alignment:\"center\""
                + ",brightness:{sky:15,block:15},transformation:{" + NO_ROTATION
                + ",translation:[0f,0f,0f],scale:["
                + scale + "f," + scale + "f," + scale + "f]}"
                + ",Tags:[\"bmg\",\"" + tag + "\",\"" + tag + "_label\"]}");
    }
}
