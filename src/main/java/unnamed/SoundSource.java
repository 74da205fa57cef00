/*
 * Lets a sound player fetch a sound's raw bytes by index; GameEngine implements it.
 */
package unnamed;

public interface SoundSource {
    byte[] loadData(int index);
}
