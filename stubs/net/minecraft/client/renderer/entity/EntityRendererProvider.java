// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.EntityRendererProvider: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is built from. */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final EntityModelSet models;

        /**
         * Unlike Minecraft's context, this one is built from only the dispatcher, item renderer
         * and model set, with no font, block renderer or resource manager.
         */
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, EntityModelSet models) {
            this.dispatcher = dispatcher;
            this.itemRenderer = itemRenderer;
            this.models = models;
        }

        public EntityRenderDispatcher m_174022_() { return dispatcher; }

        public ItemRenderer m_174025_() { return itemRenderer; }

        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); }
    }
}
