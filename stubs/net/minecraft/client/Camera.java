// Stand-in for the host game's camera; the engine only passes it on.
package net.minecraft.client;

public class Camera {
}
