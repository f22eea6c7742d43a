// Stand-in for the host class net.minecraft.world.food.FoodProperties: only what the mod calls.
package net.minecraft.world.food;

/** What eating an item gives: nutrition, saturation modifier, and whether it is meat. */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean meat, canAlwaysEat, fastFood;

    FoodProperties(int nutrition, float saturationModifier, boolean meat, boolean canAlwaysEat, boolean fastFood) {
        this.nutrition = nutrition; this.saturationModifier = saturationModifier; this.meat = meat; this.canAlwaysEat = canAlwaysEat; this.fastFood = fastFood;
    }
    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
    public boolean m_38746_() { return meat; }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean meat, canAlwaysEat, fastFood;
        public Builder m_38760_(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder m_38758_(float modifier) { this.saturationModifier = modifier; return this; }
        public Builder m_38757_() { this.meat = true; return this; }
        /**
         * canAlwaysEat and fastFood always stay false because this builder lacks the game's
         * alwaysEat and fast setters, and it keeps no effects.
         */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, meat, canAlwaysEat, fastFood); }
    }
}
