/*
 * Lifecycle and key callbacks implemented by GameEngine and GameHost; key events carry key bits
 * and a timestamp.
 */
package unnamed;

public interface GameLoop {
    void initialize();

    void update(long now);

    void render(Painter graphics);

    void pause();

    void resume();

    void release();

    void keyPressed(int key, long time);

    void keyReleased(int key, long time);
}
