import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 特效管理 — animations from sp.pkg drawn on units, one frame per paint, removed when done.
public final class EffectManager {
    public static Image spriteSheet;
    // .fdat frames, .pdat patches, .mdat animations.
    public static short[][] spriteFrames;
    public static short[] spritePatches;
    public static short[][] animSequences;

    private static EffectManager instance = null;

    // Each entry: the unit it is anchored to, the animation id and the frame shown next.
    private final Vector anchors = new Vector();
    private final Vector effects = new Vector();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    public final void addAnchoredEffect(Entity entity, int id) {
        if (animSequences == null || id < 0 || id >= animSequences.length) {
            return;
        }
        anchors.addElement(entity);
        effects.addElement(new int[] {id, 0});
    }

    public final void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); ) {
            int[] effect = (int[]) effects.elementAt(i);
            short[] sequence = animSequences[effect[0]];
            if (effect[1] >= sequence.length) {
                anchors.removeElementAt(i);
                effects.removeElementAt(i);
                continue;
            }
            Entity e = (Entity) anchors.elementAt(i);
            AppUtils.drawFrames(spriteSheet, g, spriteFrames[sequence[effect[1]]], spritePatches,
                    e.x - TileMap.scrollX, e.y - TileMap.scrollY + 20, false);
            effect[1]++;
            i++;
        }
    }
}
