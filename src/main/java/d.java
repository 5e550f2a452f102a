// d: the game loop, which steps the canvas's round and repaints it about twenty times a second
public class d implements Runnable {
    public boolean a;  // set to stop the loop
    public h a_2;      // the canvas
    private Thread thread;

    public d(h canvas, GameMIDlet midlet) {
        a_2 = canvas;
        canvas.midlet = midlet;
    }

    // starts the loop
    public void a() {
        a = false;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // a loop that a later start has replaced stops too
        while (!a && thread == Thread.currentThread()) {
            a_2.step();
            a_2.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
