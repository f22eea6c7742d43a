/*
 * Decodes a semicolon-separated string of up to three task slots into shared public arrays indexed
 * 0 to 2, then rebuilds each slot's label. set first resets every slot to its defaults. Slots
 * missing from the data, or with fewer than three fields, therefore stay inactive with the default
 * target and kind.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

public final class BondingTasksClient {
    public static final String[] LABELS = { "Mine 16 blocks", "Defeat 5 hostile mobs", "Travel 300 blocks" };
    public static final int[] TARGETS = { 16, 5, 300 };
    public static final boolean[] ACTIVE = new boolean[3];
    public static final int[] PROGRESS = new int[3];
    public static final long[] WAIT = new long[3];
    public static final int[] KINDS = new int[3];
    private static final String[][] NAMES = { { "Mine", "Mine stone", "Mine deepslate", "Mine logs" }, { "Defeat hostile mobs", "Defeat zombies", "Defeat skeletons", "Defeat spiders" }, { "Travel", "Sprint", "Sneak", "Swim" } };
    private BondingTasksClient() { }

    public static void set(String data) {
        for (int index = 0; index < 3; index++) {
            ACTIVE[index] = false;
            PROGRESS[index] = 0;
            WAIT[index] = 0L;
            TARGETS[index] = (new int[]{16, 5, 300})[index];
            KINDS[index] = 0;
        }
        if (data == null) data = "";
        String[] slots = data.split(";");
        for (int index = 0; index < Math.min(3, slots.length); index++) {
            // Fields are status,progress,wait,target,kind, and the last two are optional. Only "A"
            // marks a slot active. If a number fails to parse, the slot keeps the fields parsed
            // before it, and the rest keep their reset values.
            String[] fields = slots[index].split(",");
            if (fields.length < 3) continue;
            try {
                ACTIVE[index] = "A".equals(fields[0]);
                PROGRESS[index] = Integer.parseInt(fields[1]);
                WAIT[index] = Long.parseLong(fields[2]);
                if (fields.length >= 4) TARGETS[index] = Integer.parseInt(fields[3]);
                // The kind indexes the four names in its row, so it is clamped to 0..3. In slot 0,
                // "A,4,0,20,2" gives kind 2 and target 20.
                if (fields.length >= 5) KINDS[index] = Math.max(0, Math.min(3, Integer.parseInt(fields[4])));
            }
            catch (NumberFormatException ignored) { }
        }
        // Slot 0 above becomes "Mine deepslate 20 blocks". Slot 1 gets no suffix, for example
        // "Defeat zombies 5". Slot 2 with kind 0 reads "Travel 300 blocks".
        for (int index = 0; index < 3; index++) LABELS[index] = NAMES[index][KINDS[index]] + " " + TARGETS[index] + (index == 0 ? " blocks" : index == 1 ? "" : " blocks");
    }
}
