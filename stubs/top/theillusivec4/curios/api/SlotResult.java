// Stand-in for the host (Minecraft/Forge) class top.theillusivec4.curios.api.SlotResult: only what the mod calls.
package top.theillusivec4.curios.api;

public class SlotResult {
}
