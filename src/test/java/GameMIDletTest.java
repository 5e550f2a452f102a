/*
 * Runs GameMIDlet headless in MicroEmulator, starts the local HighscoreServer on the port named in
 * submitUrl, and drives the game by passing commands straight to midlet.commandAction. Each test
 * then checks the canvas's shown screen, its text, the record stores or the submissions the server
 * received. The MIDlet, its record stores and the server live through the whole run, so each test
 * starts from the state the one before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

// Plays GameMIDlet in MicroEmulator, a test a job. The phone starts it once, so the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {
    /**
     * Number keys read from /midlet_en.txt give the labels and titles used to find commands and to
     * check form titles.
     */
    static final Texts texts = new Texts("midlet", "en");
    /**
     * Ten "---|0|" name and score pairs: how the "highScore" record store holds an empty table.
     */
    static final String EMPTY_TABLE = "---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|";
    static GameMIDlet midlet;
    static GameCanvas canvas;
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // "--rms memory" keeps record stores in memory, so every run starts with no stored scores
        // or registration.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        // Waits until the MIDlet has also set its first displayable, so the casts below find a
        // GameMIDlet and a GameCanvas.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && current() != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) current();
        // The port comes from submitUrl, so the game's submissions reach this server.
        server = HighscoreServer.start(URI.create(new Settings().a("submitUrl")).getPort());
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, which is about 15 seconds; the final assert makes a
        // timeout fail the test.
        for (int n = 0; n < 300 && !condition.getAsBoolean(); n++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    // the command with this label on a screen, or null
    static Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection; looking up by label also
        // finds commands that are not canvas fields, such as resume, exit and a form's OK.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector<?>) getCommands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) return (Command) command;
        }
        return null;
    }

    static String record(String store) throws Exception {
        // Reads record 1 as text; passing false means a store that does not exist throws instead
        // of being created.
        return new String(RecordStore.openRecordStore(store, false).getRecord(1));
    }

    // gives the canvas a command, and checks the screen that follows
    static void give(Command command, int screen) {
        midlet.commandAction(command, canvas);
        // shownScreen reports SUBMIT while a submission runs, whatever the screen field says.
        assertEquals(screen, canvas.shownScreen());
    }

    static void press(int gameAction) {
        // getKeyCode turns the game action into a key code that keyPressed maps back; each press
        // moves the paddle 15 px, clamped to the canvas.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    // moves the paddle to the far side from the block, so that it misses
    static void moveAway() {
        // Twenty presses move the paddle up to 300 px toward the half of the canvas the block is
        // not in.
        int away = canvas.blockX < canvas.getWidth() / 2 ? Canvas.RIGHT : Canvas.LEFT;
        for (int n = 0; n < 20; n++) press(away);
    }

    // fills in the register form and gives it a command
    static void register(String email, Command command) throws InterruptedException {
        midlet.commandAction(canvas.myRegisterMemberCommand, canvas);
        waitUntil(() -> current() instanceof Form);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(1)).setString("12345");
        midlet.commandAction(command, form);
    }

    static String reply() throws InterruptedException {
        // After a non-empty result arrives, the SUBMIT screen's text must match it exactly.
        waitUntil(() -> !midlet.getSubmitHighscoreThreadResult().equals(""));
        assertEquals(midlet.getSubmitHighscoreThreadResult(), canvas.text());
        return canvas.text();
    }

    static Map<String, String> lastReceived() {
        return HighscoreServer.received.get(HighscoreServer.received.size() - 1);
    }

    @Test
    public void test01Start() throws Exception {
        assertSame(canvas, current());
        assertEquals(GameCanvas.ABOUT, canvas.screen);
        // The first start has already used one trial, so the counter is one below the "shareware"
        // setting.
        assertEquals(Integer.parseInt(canvas.a_4("shareware")) - 1, midlet.getSharewareCounter());
        assertEquals(EMPTY_TABLE, record("highScore"));
    }

    @Test
    public void test02NewGame() throws Exception {
        give(canvas.newGameCommand, GameCanvas.PLAY);
        int x = canvas.paddleX;
        press(Canvas.LEFT);
        assertTrue(canvas.paddleX < x);
        press(Canvas.RIGHT);
        assertEquals(x, canvas.paddleX);
        // under the block: caught
        while (canvas.paddleX + GameCanvas.PADDLE <= canvas.blockX) press(Canvas.RIGHT);
        while (canvas.paddleX >= canvas.blockX + GameCanvas.BLOCK) press(Canvas.LEFT);
        waitUntil(() -> canvas.score == 1);
        moveAway();
        // A miss ends the round on the highscore screen and leaves the score as it was.
        waitUntil(() -> canvas.screen == GameCanvas.HIGHSCORES);
        assertEquals(1, canvas.score);
    }

    @Test
    public void test03NameForm() throws Exception {
        midlet.commandAction(canvas.newGameCommand, canvas);
        // Setting the score directly makes the round end with 7, and the name form's title carries
        // that score.
        canvas.score = 7;
        moveAway();
        waitUntil(() -> (texts.a(28) + " 7").equals(current().getTitle()));
        Form form = (Form) current();
        // OK with an empty name keeps the same form and changes its title.
        midlet.commandAction(command(form, texts.a(7)), form);
        assertSame(form, current());
        assertEquals(texts.a(26), form.getTitle());
        ((TextField) form.get(0)).setString("Ann");
        midlet.commandAction(command(form, texts.a(7)), form);
        waitUntil(() -> current() == canvas);
        assertTrue(canvas.text().contains("\n1. Ann 7\n"));
        // The stored record holds name|score| pairs, with Ann's 7 now in first place.
        assertTrue(record("highScore").startsWith("Ann|7|---|0|"));
    }

    @Test
    public void test04PauseResume() throws Exception {
        give(canvas.newGameCommand, GameCanvas.PLAY);
        midlet.commandAction(canvas.pauseCommand, canvas);
        // The first sleep lets any step already under way finish; the block must then stay still
        // across four 50 ms ticks.
        Thread.sleep(100);
        int y = canvas.blockY;
        Thread.sleep(200);
        assertEquals(y, canvas.blockY);
        midlet.commandAction(command(canvas, texts.a(5)), canvas);
        waitUntil(() -> canvas.blockY != y);
    }

    @Test
    public void test05Screens() throws Exception {
        give(canvas.helpCommand, GameCanvas.HELP);
        give(canvas.backCommand, GameCanvas.MENU);
        give(canvas.viewHighscoreCommand, GameCanvas.HIGHSCORES);
        give(canvas.menuCommand, GameCanvas.MENU);
        give(canvas.optionsCommand, GameCanvas.OPTIONS);
        // Resetting empties the table, so the minimum score drops to 0 and the record matches the
        // empty table again.
        give(canvas.resetHighscoreCommand, GameCanvas.HIGHSCORES);
        assertEquals(0, midlet.getMinimumHighscore());
        assertFalse(canvas.text().contains("Ann"));
        assertEquals(EMPTY_TABLE, record("highScore"));
    }

    @Test
    public void test06Register() throws Exception {
        register("ann@example.org", midlet.myRegisterSaveCommand);
        waitUntil(() -> current() == canvas);
        // Saving an email alone does not register the game, so the register command stays on the
        // canvas.
        assertFalse(canvas.b_3());
        assertNotNull(command(canvas, texts.a(15)));
        assertEquals("ann@example.org", midlet.getEmail());
        register("", midlet.myRegisterSaveCommand);
        // An empty email keeps the form open and shows a different title.
        assertEquals(texts.a(27), current().getTitle());
    }

    @Test
    public void test07About() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        // The emulator reports the browse commands' requests as messages whose text ends with the
        // URL.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        midlet.commandAction(canvas.myAboutBrowseCommand, canvas);
        midlet.commandAction(canvas.myFBFanBrowseCommand, canvas);
        waitUntil(() -> requests.stream().anyMatch(text -> text.endsWith(canvas.a_4("siteUrl"))));
        waitUntil(() -> requests.stream().anyMatch(text -> text.endsWith(canvas.a_4("shareUrl"))));
    }

    @Test
    public void test08TrialOver() throws Exception {
        byte[] one = "1".getBytes();
        RecordStore.openRecordStore("regCount", false).setRecord(1, one, 0, one.length);
        // A trial counter of "1" is written, read back through checkRegistrationExpired and handed
        // to the canvas, after which a new game shows the trial-over screen.
        canvas.b(midlet.checkRegistrationExpired());
        give(canvas.newGameCommand, GameCanvas.TRIAL_OVER);
        Thread.sleep(200);
        // The block stays at the top because step does nothing off the PLAY screen.
        assertEquals(0, canvas.blockY);
        give(canvas.menuCommand, GameCanvas.MENU);
    }

    @Test
    public void test09Submit() throws Exception {
        // The space and ampersand test the percent-encoding: an unencoded "&" would split the
        // query, and the name would not arrive whole.
        midlet.insertHighscore("Bea & Co", 12);
        give(canvas.viewHighscoreCommand, GameCanvas.HIGHSCORES);
        give(canvas.highscoreSubmitCommand, GameCanvas.SUBMIT);
        assertTrue(reply().startsWith("Bea & Co: 12\n"));
        assertEquals("Bea & Co", lastReceived().get("name"));
        assertEquals("12", lastReceived().get("score"));
        assertEquals("0", lastReceived().get("mode"));
        give(canvas.closeCommand, GameCanvas.HIGHSCORES);
        // Closing ends the submission, so shownScreen falls back to the highscore screen.
        assertFalse(midlet.isSubmitHighscoreThreadOn());
    }

    @Test
    public void test10RegisterAndSubmit() throws Exception {
        register("cy@example.org", midlet.myRegisterSubmitCommand);
        // Mode 1 marks a registration, and the server adds a line about the email to its reply.
        assertTrue(reply().endsWith("cy@example.org noted"));
        assertEquals("1", lastReceived().get("mode"));
        assertEquals("cy@example.org", lastReceived().get("email"));
        midlet.commandAction(canvas.closeCommand, canvas);
    }

    @Test
    public void test11SubmitWithNoServer() throws Exception {
        server.stop(0);
        midlet.commandAction(canvas.highscoreSubmitCommand, canvas);
        // With the server stopped the connection fails, and the reply becomes the exception's
        // text.
        assertTrue(reply().contains("Exception"));
        give(canvas.closeCommand, GameCanvas.HIGHSCORES);
    }

    @Test
    public void test12Exit() throws Exception {
        midlet.commandAction(command(canvas, texts.a(1)), canvas);
        // Once the exit command has destroyed the MIDlet, the emulator no longer holds it as its
        // current MIDlet.
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
