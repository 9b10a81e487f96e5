// Stand-in for Minecraft's CameraType: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }

}
