import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// GameCanvas: the game canvas, which shows each screen with its commands, and plays the round
public class GameCanvas extends Canvas {
    // the screens
    static final int ABOUT = 0, MENU = 1, PLAY = 2, HIGHSCORES = 3, OPTIONS = 4, HELP = 5, TRIAL_OVER = 6, SUBMIT = 7;
    // the widths of the paddle and of the falling block
    static final int PADDLE = 30, BLOCK = 10;

    public Command optionsCommand, highscoreSubmitCommand, menuCommand, viewHighscoreCommand, closeCommand, resetHighscoreCommand, newGameCommand, helpCommand, pauseCommand, backCommand, myRegisterMemberCommand, myAboutOkCommand, myAboutBrowseCommand, myFBFanBrowseCommand;
    GameMIDlet midlet;  // handed on by the game loop
    private Display display;
    private Settings settings = new Settings();
    private Texts texts;
    private boolean registered;
    private Highscore[] rows;
    private int trialCounter;
    int screen = ABOUT;
    // the round: where the paddle and the block are, and the score
    int paddleX, blockX, blockY, score;
    private Random random = new Random();

    public GameCanvas(Display display) {
        this.display = display;
        texts = new Texts("game", settings.a("language"));
    }

    // shows the canvas and its commands
    public void show() {
        display.setCurrent(this);
        refresh();
    }

    public void a(boolean registered) {
        this.registered = registered;
    }

    public boolean b_3() {
        return registered;
    }

    public void setHighscores(Highscore[] rows) {
        this.rows = rows;
    }

    public void b(int trialCounter) {
        this.trialCounter = trialCounter;
    }

    public String a_4(String key) {
        return settings.a(key);
    }

    // resets the round
    public void newRound() {
        score = 0;
        paddleX = (getWidth() - PADDLE) / 2;
        newBlock();
    }

    // starts the round, unless the trial is over
    public void startRound() {
        screen = (registered || trialCounter > 0) ? PLAY : TRIAL_OVER;
        refresh();
    }

    // puts the shown screen's commands on the canvas and repaints
    public void refresh() {
        Command[][] commands = { { myAboutOkCommand, myAboutBrowseCommand, myFBFanBrowseCommand }, { newGameCommand, viewHighscoreCommand, optionsCommand, helpCommand }, { pauseCommand }, { menuCommand, highscoreSubmitCommand }, { resetHighscoreCommand, backCommand }, { backCommand }, { menuCommand }, { closeCommand } };
        for (int s = 0; s < commands.length; s++) {
            for (int n = 0; n < commands[s].length; n++) removeCommand(commands[s][n]);
        }
        Command[] shown = commands[shownScreen()];
        for (int n = 0; n < shown.length; n++) addCommand(shown[n]);
        if (registered) removeCommand(myRegisterMemberCommand);
        else addCommand(myRegisterMemberCommand);
        repaint();
    }

    public void showMenu() {
        screen = MENU;
        refresh();
    }

    public void showOptions() {
        screen = OPTIONS;
        refresh();
    }

    public void showHighscores() {
        screen = HIGHSCORES;
        refresh();
    }

    // closes the submission and shows the highscores
    public void closeSubmission() {
        midlet.setSubmitHighscoreThreadOff();
        showHighscores();
    }

    public void back() {
        showMenu();
    }

    public void closeAbout() {
        showMenu();
    }

    public void showHelp() {
        screen = HELP;
        refresh();
    }

    // the screen on view: SUBMIT while a submission runs
    int shownScreen() {
        return midlet.isSubmitHighscoreThreadOn() ? SUBMIT : screen;
    }

    // a new block falls from a random place
    private void newBlock() {
        blockY = 0;
        blockX = random.nextInt(getWidth() - BLOCK);
    }

    // the block falls a step; on the paddle it scores, past it the round ends
    void step() {
        if (shownScreen() != PLAY) return;
        blockY += 2 + score / 5;
        if (blockY + BLOCK < getHeight() - BLOCK) return;
        if (blockX + BLOCK > paddleX && blockX < paddleX + PADDLE) {
            score++;
            newBlock();
            return;
        }
        showHighscores();
        if (score > midlet.getMinimumHighscore()) midlet.setHighscoreForm(score);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) paddleX = Math.max(0, paddleX - PADDLE / 2);
        if (action == RIGHT) paddleX = Math.min(getWidth() - PADDLE, paddleX + PADDLE / 2);
    }

    // the lines of text that the shown screen writes
    String text() {
        switch (shownScreen()) {
        case ABOUT:
            return texts.a(1) + "\n" + (registered ? texts.a(2) : texts.a(3) + " " + trialCounter);
        case MENU:
            return texts.a(1) + "\n" + texts.a(4) + " " + rows[0].score;
        case PLAY:
            return texts.a(5) + " " + score;
        case HIGHSCORES:
            String text = texts.a(6);
            for (int n = 0; n < rows.length; n++) text = text + "\n" + (n + 1) + ". " + rows[n].name + " " + rows[n].score;
            return text;
        case OPTIONS:
            return texts.a(7);
        case HELP:
            return texts.a(8) + "\n" + texts.a(9) + "\n" + texts.a(10);
        case TRIAL_OVER:
            return texts.a(11) + "\n" + texts.a(12);
        default:
            String reply = midlet.getSubmitHighscoreThreadResult();
            return reply.equals("") ? texts.a(13) : reply;
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        String text = text() + "\n";
        int y = 0;
        for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            graphics.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
            y += graphics.getFont().getHeight();
        }
        if (shownScreen() == PLAY) {
            graphics.fillRect(blockX, blockY, BLOCK, BLOCK);
            graphics.fillRect(paddleX, getHeight() - BLOCK, PADDLE, BLOCK / 2);
        }
    }
}
