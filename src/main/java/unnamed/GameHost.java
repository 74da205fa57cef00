/*
 * Forwards every GameLoop call unchanged to a GameEngine built from the canvas given to the
 * constructor.
 */
package unnamed;

public final class GameHost implements GameLoop {
    private GameEngine game;

    /**
     * Leaves game null; only the canvas constructor creates the engine.
     */
    public GameHost(){
    }

    public GameHost(GameCanvas canvas){
        game = new GameEngine(canvas);
    }

    public final void initialize(){
        game.initialize();
    }

    public final void update(long now){
        game.update(now);
    }

    public final void render(Painter g){
        game.render(g);
    }

    public final void pause(){
        game.pause();
    }

    public final void resume(){
        game.resume();
    }

    public final void release(){
        game.release();
    }

    public final void keyPressed(int key,long time){
        game.keyPressed(key,time);
    }

    public final void keyReleased(int key,long time){
        game.keyReleased(key,time);
    }
}
