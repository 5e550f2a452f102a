// GameLoop: the game loop, which steps the canvas's round and repaints it about twenty times a second
public class GameLoop implements Runnable {
    public boolean stopped;  // set to stop the loop
    public GameCanvas canvas;
    private Thread thread;

    public GameLoop(GameCanvas canvas, GameMIDlet midlet) {
        this.canvas = canvas;
        canvas.midlet = midlet;
    }

    // starts the loop
    public void start() {
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // a loop that a later start has replaced stops too
        while (!stopped && thread == Thread.currentThread()) {
            canvas.step();
            canvas.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
