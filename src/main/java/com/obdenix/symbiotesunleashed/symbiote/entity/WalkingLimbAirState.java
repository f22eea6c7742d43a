/*
 * Decides with no stored state: being held always retracts, touching ground always extends, and in
 * the air a retracted limb stays retracted while an extended one retracts only at three or more
 * blocks up.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

/** Decides whether walking limbs stay retracted; carried entities always keep them retracted. */
public final class WalkingLimbAirState {
    private WalkingLimbAirState() {}

    public static boolean next(boolean currentlyRetracted, boolean onGround,
                               boolean heldByWeapon, boolean threeBlocksOrMoreAboveGround) {
        if (heldByWeapon) return true;
        if (onGround) return false;
        // Once retracted in mid-air, limbs stay that way until landing, even after dropping below
        // three blocks.
        return currentlyRetracted || threeBlocksOrMoreAboveGround;
    }
}
