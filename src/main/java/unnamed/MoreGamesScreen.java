/*
 * Stops game sound before handing a link to the base menu; exceptions are ignored.
 */
package unnamed;

public final class MoreGamesScreen extends MoreGamesMenu {
    public final void openUrl(String url) {
        try {
            GameEngine.stopSound();
            super.openUrl(url);
        } catch (Exception e) {
            ;
        }

    }
}
