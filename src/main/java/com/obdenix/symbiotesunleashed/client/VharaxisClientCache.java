/*
 * Client-side static store for Vharaxis hunt visuals, shared by the network setters and the
 * per-tick hook. It keeps a concurrent set of flagged entity UUIDs and one hunt state: the marked
 * entity id, camouflage stage, pursuit flag, selected ability, last known position and a "sensed"
 * flag. Each call to tickClient turns the glow on for the marked entity when it is sensed and
 * loaded, and undoes it otherwise. It also drops dust particles at the entity, or at the last
 * known position. applyGlow saves the entity's previous glow flag and team name so that
 * clearAppliedGlow can put them back, and only one entity carries the applied glow at a time.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Vector3f;

public final class VharaxisClientCache {
    private static final Set<UUID> VHARAXIS = ConcurrentHashMap.newKeySet();
    /**
     * The value -1 in markedEntityId and appliedGlowEntityId means "none". The last known position
     * is the particle fallback when the marked entity is not loaded. clientTicks only counts ticks
     * that had a level and a player, and it paces the particles to every third tick.
     */
    private static int markedEntityId = -1, camouflageStage = 0; private static boolean pursuit = false; private static int selectedAbility = 0; private static double lastX = 0.0D, lastY = 0.0D, lastZ = 0.0D; private static boolean sensed = false; private static int appliedGlowEntityId = -1; private static boolean originalGlow = false; private static String originalTeamName = null; private static long clientTicks = 0L;
    /**
     * The team is created on first use and kept on the scoreboard; applyGlow and clearAppliedGlow
     * find it by this name.
     */
    private static final String MARK_TEAM = "su_vharaxis_mark";
    private VharaxisClientCache(){}
    public static boolean isVharaxis(UUID id){return VHARAXIS.contains(id);}
    /**
     * A true value adds the id and a false value removes it; both are idempotent on repeats.
     */
    public static void set(UUID id,boolean active){if(active)VHARAXIS.add(id);else VHARAXIS.remove(id);}
    public static int markedEntityId(){return markedEntityId;}
    public static int camouflageStage(){return camouflageStage;}
    public static boolean pursuit(){return pursuit;}
    public static int selectedAbility(){return selectedAbility;}
    public static void setHuntState(int entityId,int camoStage,boolean pursuitActive,int ability,double x,double y,double z,boolean canSense){
        // The glow is dropped from the old target as soon as the mark changes, instead of waiting
        // for the next tick to notice the different id.
        if(markedEntityId!=entityId)clearAppliedGlow();
        // Camouflage is floored at 0 and the ability is clamped to 0..3, so an ability of 5 is
        // stored as 3 and -2 as 0.
        markedEntityId=entityId; camouflageStage=Math.max(0,camoStage); pursuit=pursuitActive; selectedAbility=Math.max(0,Math.min(3,ability)); lastX=x; lastY=y; lastZ=z; sensed=canSense;
    }
    public static void tickClient(){
        // When there is no level or no player, any applied glow is undone and the tick counter
        // stops advancing.
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||mc.f_91074_==null){clearAppliedGlow(); return;} clientTicks++;
        // The lookup result is null when the id is negative or the entity is not loaded on this
        // client.
        Entity marked=markedEntityId<0?null:mc.f_91073_.m_6815_(markedEntityId);
        if(sensed&&marked!=null)applyGlow(marked); else clearAppliedGlow();
        // Trail particles at the mark, or at its last known position when it is not loaded
        if(markedEntityId>=0&&clientTicks%3L==0L){double x=marked==null?lastX:marked.m_20185_(),y=marked==null?lastY:marked.m_20186_(),z=marked==null?lastZ:marked.m_20189_(); for(int i=0;i<2;i++){double ox=(mc.f_91073_.f_46441_.m_188500_()-0.5D)*0.45D;double oz=(mc.f_91073_.f_46441_.m_188500_()-0.5D)*0.45D; mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.6F,0.015F,0.045F),0.75F),x+ox,y+0.08D,z+oz,0.0D,0.006D,0.0D);}}
    }
    /**
     * A repeat call for the entity that already glows returns at once, so the saved originals are
     * not overwritten with the mark's own values. Otherwise the previous entity is restored first.
     * The entity's current glow flag and team name are recorded, the mark team is created if
     * absent and set to dark red, and the entity joins that team with glow set.
     */
    private static void applyGlow(Entity entity){if(appliedGlowEntityId==entity.m_19879_())return; clearAppliedGlow(); appliedGlowEntityId=entity.m_19879_(); originalGlow=entity.m_142038_(); Scoreboard board=entity.m_9236_().m_6188_(); PlayerTeam old=board.m_83500_(entity.m_6302_()); originalTeamName=old==null?null:old.m_5758_(); PlayerTeam markTeam=board.m_83489_(MARK_TEAM); if(markTeam==null)markTeam=board.m_83492_(MARK_TEAM); markTeam.m_83351_(ChatFormatting.DARK_RED); board.m_6546_(entity.m_6302_(),markTeam); entity.m_146915_(true);}
    /**
     * With nothing applied or no level, only the bookkeeping is reset. For a loaded entity, it
     * leaves the mark team, rejoins its recorded team only if that team still exists, and gets its
     * recorded glow flag back. An unloaded entity is left untouched.
     */
    private static void clearAppliedGlow(){Minecraft mc=Minecraft.m_91087_(); if(appliedGlowEntityId<0||mc.f_91073_==null){appliedGlowEntityId=-1; originalTeamName=null; return;} Entity entity=mc.f_91073_.m_6815_(appliedGlowEntityId); if(entity!=null){Scoreboard board=entity.m_9236_().m_6188_(); PlayerTeam markTeam=board.m_83489_(MARK_TEAM); if(markTeam!=null)board.m_6519_(entity.m_6302_(),markTeam); if(originalTeamName!=null){PlayerTeam old=board.m_83489_(originalTeamName); if(old!=null)board.m_6546_(entity.m_6302_(),old);} entity.m_146915_(originalGlow);} appliedGlowEntityId=-1; originalTeamName=null;}
    /**
     * The glow is undone first, while appliedGlowEntityId still points at the entity, and then
     * every field goes back to its initial value.
     */
    public static void clear(){clearAppliedGlow(); VHARAXIS.clear(); markedEntityId=-1; camouflageStage=0; pursuit=false; selectedAbility=0; sensed=false; lastX=lastY=lastZ=0.0D; clientTicks=0L;}
}
