/*
 * Keeps the static list of live entities and the current selection, with a lazily created instance
 * whose constructor allocates that list. add and removeById keep the list, ActorList and the
 * TileMap in step, and findById does a linear search of the list. Each frame, update drives every
 * entity, retires type-1 entities whose timer ran out, and drops a selection that leaves the
 * screen or gets 90 px or more from the player. reset nulls the list and the instance, so the next
 * getInstance call, which add, removeById and findById make first, rebuilds them.
 */
import java.util.Vector;

// 实体管理器 — 所有游戏实体的中心注册表
public final class EntityManager {
    // 当前选中的实体与所有激活实体的向量
    public static Entity selected;
    public static Vector entities;

    // 单例实现
    private static EntityManager instance = null;

    private EntityManager() {
        entities = new Vector();
        selected = null;
    }

    // 获取单例实例
    public static EntityManager getInstance() {
        if (instance == null) {
            instance = new EntityManager();
        }
        return instance;
    }

    // 每帧更新所有实体
    public final void update() {
        // An empty selection falls back to the player before the entities update, so the range
        // check below has a target.
        if (selected == null) {
            selected = PlayerData.getPlayer();
        }

        int size = entities.size();

        int i;
        for (i = 0; i < size; ++i) {
            ((Entity) entities.elementAt(i)).update();
            // A type-1 entity whose timer has reached zero or below is switched to state 3 after
            // its own update.
            if (((Entity) entities.elementAt(i)).type == 1 && ((Entity) entities.elementAt(i)).timer <= 0) {
                ((Entity) entities.elementAt(i)).setState((byte) 3);
            }
        }

        if (selected != null && !isInRange(selected, 90)) {
            select(PlayerData.getPlayer());
        }

    }

    // ── 实体注册 ──
    public static void add(Entity unit) {
        getInstance();
        register(unit);
    }

    /**
     * For a type-1 entity, the first ActorList entry with the same id is replaced by this object,
     * so the actor list points at the live entity.
     */
    private static void register(Entity entity) {
        if (entity != null && entity.type == 1) {
            Entity unit = entity;
            int size = ActorList.actors.size();

            for (int i = 0; i < size; ++i) {
                if (((Entity) ActorList.actors.elementAt(i)).id == unit.id) {
                    ActorList.actors.setElementAt(unit, i);
                    break;
                }
            }
        }

        // The contains check keeps a re-sent entity from being listed twice; TileMap.addUnit is
        // still called for it either way.
        if (!entities.contains(entity)) {
            entities.addElement(entity);
        }

        TileMap.getInstance().addUnit(entity);
    }

    // ── 实体移除 ──
    public static void removeById(int id) {
        getInstance();
        unregister(id);
    }

    private static void unregister(int id) {
        Entity entity;
        if ((entity = findById(id)) == null) {
            return;
        }
        // Clearing the selection first keeps it from pointing at an entity that is no longer
        // listed; update then falls back to the player.
        if (entity == selected) {
            selected = null;
        }

        if (entity.type == 1) {
            int size = ActorList.actors.size();

            for (int i = 0; i < size; ++i) {
                if (entity == ActorList.actors.elementAt(i)) {
                    // The live type-1 entity is swapped in ActorList for the value from
                    // toRecord(), the reverse of what register does.
                    ActorList.actors.setElementAt(entity.toRecord(), i);
                    break;
                }
            }
        }

        TileMap.getInstance().removeUnit(entity);
        entities.removeElement(entity);
    }

    // 清除所有实体并刷新
    public static boolean clearAll() {
        if (!entities.isEmpty()) {
            int size = entities.size();

            for (int i = 0; i < size; ++i) {
                // Units leave the tile map before the list is emptied. The selection is cleared,
                // and the method always returns true.
                TileMap.getInstance().removeUnit((Entity) entities.elementAt(i));
            }

            entities.removeAllElements();
        }
        selected = null;

        return true;
    }

    // 检查实体是否在屏幕内且离玩家足够近
    private static boolean isInRange(Entity entity, int range) {
        // True only if the entity's scrolled position lies within the screen bounds and its
        // squared distance to the player is below range squared: with range 90, offsets of 60 and
        // 60 give 7200 < 8100 (in range), while 70 and 70 give 9800 (out).
        if (entity.x - TileMap.scrollX >= 0 && entity.x - TileMap.scrollX <= MainCanvas.screenWidth && entity.y - TileMap.scrollY >= 0
                && entity.y - TileMap.scrollY <= MainCanvas.screenHeight
                && Math.abs(entity.x - PlayerData.getPlayer().x) * Math.abs(entity.x - PlayerData.getPlayer().x)
                + Math.abs(entity.y - PlayerData.getPlayer().y) * Math.abs(entity.y - PlayerData.getPlayer().y) < range * range) {
            return true;
        }
        return false;
    }

    // 通过 ID 查找实体
    public static Entity findById(int id) {
        getInstance();
        return searchById(id);
    }

    private static Entity searchById(int id) {
        int size = entities.size();

        for (int i = 0; i < size; ++i) {
            if (id == ((Entity) entities.elementAt(i)).id) {
                return (Entity) entities.elementAt(i);
            }
        }

        return null;
    }

    // 选择和管理实体
    public static void select(Entity unit) {
        if (unit == null) {
            return;
        }

        if (unit != PlayerData.getPlayer()) {
        }

        selected = unit;
    }

    public final void selectNext() {
        int size;
        if (selected == null) {
            size = entities.size();

            // With no break, every qualifying entity is selected in turn, so the last one in list
            // order stays selected; a type-5 entity qualifies only when its kind is 4.
            for (int i = 0; i < size; ++i) {
                Entity candidate;
                if (((candidate = (Entity) entities.elementAt(i)).type != 5 || candidate.kind == 4) && isInRange(candidate, 80)) {
                    select(candidate);
                }
            }
        } else {
            size = entities.size();
            int start = entities.indexOf(selected);

            for (int i = 0; i < size; ++i) {
                int shifted;
                // Indices wrap from the selected entity's position: with size 5 and start 3 the
                // order is 3, 4, 0, 1, 2, and step 0 is the current selection, which the id check
                // skips.
                int index = (shifted = i + start) % size;
                Entity candidate;
                if ((candidate = (Entity) entities.elementAt(index)).type != 5 || candidate.kind == 4) {
                    if (selected.id != candidate.id && isInRange(candidate, 80)) {
                        select(candidate);
                        break;
                    }
                }
            }
        }
    }

    // 重置所有状态
    public static void reset() {
        selected = null;
        // From here until getInstance builds a new instance, entities is null.
        entities = null;
        PlayerData.getPlayer();
        PlayerData.reset();
        instance = null;
        System.gc();
    }

}
