// Stand-in for the host game's view frustum; the engine only stores and passes it on.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
