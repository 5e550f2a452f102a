/*
 * Runs a game on MIDP. startApp takes one of two paths depending on MobileRated.mr_startApp:
 * old_con builds the commands, forms, canvas and stored state, and old_sa wraps the canvas in a
 * GameLoop and shows it, so old_con must run before old_sa. commandAction routes every command
 * from the canvas and the two forms to the canvas, the forms or the persistence helpers. Scores,
 * the ten-entry high-score table, email, a unique id, the registration code and a shareware
 * countdown are kept in named RMS record stores, each in record 1, added on first write and
 * overwritten afterwards.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMIDlet extends MIDlet implements CommandListener {
    private Settings strings;
    private Texts texts;
	private Command exitCommand, newGameCommand, pauseCommand, helpCommand, resumeCommand, backCommand; 
	private Command saveNameCommand, submitCommand, optionsCommand, highscoreSubmitCommand, menuCommand, viewHighscoreCommand, closeCommand, resetHighscoreCommand;
	public Command myAboutOkCommand, myAboutBrowseCommand, myFBFanBrowseCommand, myRegisterSubmitCommand, myRegisterSaveCommand, myRegisterMemberCommand;
	private InputStream wapfrogStream;
	private Image wapfrogImage;
	private String uniqueId, deviceId, email;
	/**
	 * Set by submitHighscore and cleared only by setSubmitHighscoreThreadOff; while it is false,
	 * getSubmitHighscoreThreadResult never touches submitThread.
	 */
	private boolean submitRunning;
	private Form nameForm, registerForm;
	private SubmitThread submitThread;
	private TextField nameField, emailField, registerEmailField, registerCodeField;
	private String highscoreText;
	/**
	 * Ten entries kept in descending score order by insertHighscore, so index 0 is the best and
	 * index 9 the lowest.
	 */
	private Highscore highscores[];
	/**
	 * Set by setHighscoreForm(int) and later passed to insertHighscore as the score when the name
	 * form is confirmed.
	 */
	private int highscorePosition;

	private GameCanvas gameCanvas;
	private GameLoop game;
	private Display display;

    // old_sa -------------------------------------------
  	public void old_sa()
  	{
  	    // Needs gameCanvas to exist already; each call creates a new GameLoop over the same
  	    // canvas.
  	    this.game = new GameLoop(this.gameCanvas, this);
          this.game.start();
          this.gameCanvas.show();
  	}
  	
  	// old_da -------------------------------------------
  	public void old_da(boolean conditional)
  	{
  		// The loop is flagged stopped before the references are dropped, so a running loop can see
  		// the flag and end; afterwards game is null until old_sa runs again.
  		this.game.canvas.startRound();
  		this.game.stopped = true;
          this.game = null;            
          this.gameCanvas = null;
    	
          // call garbage collector
          System.gc();
      }
      
  	// closeMidlet -------------------------------------------    
      public void closeMidlet()
      {
          // Teardown comes first so the loop is stopped before the platform is asked to destroy
          // the MIDlet.
          this.destroyApp2(false);
          this.notifyDestroyed2();
      }   
	
	// startApp -------------------------------------------
	protected final void startApp() throws MIDletStateChangeException
	{
          // A result of 0 builds everything and then starts the loop; 2 only starts a new loop
          // over the existing canvas; any other value leaves the app untouched here.
          switch (MobileRated.mr_startApp(this))
          {
              case 0:
            	  old_con();
              	old_sa();
                  break;
              case 2:
              	old_sa();
              	break;
          }   
	}

	// pauseApp -------------------------------------------
	public void pauseApp()
	{
		// Only flags the loop to stop; a later startApp call that gets result 2 starts a fresh
		// GameLoop.
		this.game.stopped = true;
	}
	
	// destroyApp -------------------------------------------
	protected final void destroyApp(boolean uncond) throws MIDletStateChangeException
	{
        	// State is always torn down first; if mr_destroyApp returns true, the exception asks
        	// the platform to keep the MIDlet alive.
        	this.old_da(uncond);
            if (MobileRated.mr_destroyApp(uncond)) throw (new MIDletStateChangeException());
    }

	// destroyApp2 (public version) -------------------------------------------
    public final void destroyApp2(boolean uncond)
    {
    	// Public wrapper without the checked exception, used by closeMidlet and the exit command.
    	this.old_da(uncond);
    }

	// notifyDestroyed2 (public version) -------------------------------------------    
    public final void notifyDestroyed2()
    {
    	// The platform's notifyDestroyed runs only when mr_notifyDestroyed returns false.
    	if (!MobileRated.mr_notifyDestroyed()) this.notifyDestroyed();
    }

    /**
     * Returns its argument unchanged.
     */
    public Form setHighscoreForm(Form nameForm) 
    {
    	return nameForm;
    }

    /**
     * Writes one score as decimal text, e.g. 1250 becomes the bytes "1250", into record 1 of the
     * highScore store, the same record saveHighscore and resetHighscore write the table to.
     */
    public void setHighScore(int score)
    {
		RecordStore recordStore = null;

		try 
              {
            	 recordStore = RecordStore.openRecordStore("highScore", true );

                 byte[] recData = ("" + score).getBytes();
                 
                 // An empty store gets its first record through addRecord; after that record 1 is
                 // overwritten in place.
                 if (recordStore.getNumRecords() == 0) 
            	 {
	                 recordStore.addRecord(recData, 0, recData.length);
            	 }
            	 else 
            	 {
                 	 recordStore.setRecord(1, recData, 0, recData.length);
            	 }
            	 recordStore.closeRecordStore();
              } 
              catch (RecordStoreException e) 
              {
              }
    }
    
    /**
     * Opening with create set to false throws when the store does not exist yet, which is caught
     * and leaves the result at 0.
     */
    public int getHighScore()
    {
    	int score = 0;
    	RecordStore recordStore;
        
        try 
        {
        	recordStore = RecordStore.openRecordStore("highScore", false );
        	byte[] recordData = recordStore.getRecord(1);
        	recordStore.closeRecordStore();
        	String numScoreString = new String(recordData);
        	score = Integer.parseInt(numScoreString);
        } 
        catch (RecordStoreException e) 
        {
        }
        return score;
    }    

    /**
     * Serialises all ten entries as name|score| pairs, e.g. two entries would give
     * "Ann|500|Bob|300|"; every slot of highscores must be non-null.
     */
    public void saveHighscore()
    {
    	highscoreText = "";
    	for (int i = 0; i < 10; i++)
    	{
    		 highscoreText = highscoreText + highscores[i].name + "|" + highscores[i].score + "|";
    	}
    	
    	RecordStore recordStore = null;

    	try 
        {
        	recordStore = RecordStore.openRecordStore("highScore", true );

            byte[] recData = highscoreText.getBytes();
            
            if (recordStore.getNumRecords() == 0) 
       	 	{
                recordStore.addRecord(recData, 0, recData.length);
       	 	}
       	 	else 
       	 	{
            	 recordStore.setRecord(1, recData, 0, recData.length);
       	 	}
       	 	recordStore.closeRecordStore();
        } 
        catch (RecordStoreException e) 
        {
        }
    	
    }
    
    /**
     * Writes ten placeholder entries of texts.a(25) with score 0 straight to the store without
     * touching the highscores array, so callers run readHighscore afterwards to load them.
     */
    public void resetHighscore()
    {
    	RecordStore recordStore = null;

    	try 
        {
        	recordStore = RecordStore.openRecordStore("highScore", true );
            
	        highscoreText = texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
	        highscoreText = highscoreText + texts.a(25) + "|" + "0" +  "|";
            
            
            byte[] recData = highscoreText.getBytes();
            
            if (recordStore.getNumRecords() == 0) 
       	 	{
                recordStore.addRecord(recData, 0, recData.length);
       	 	}
       	 	else 
       	 	{
            	 recordStore.setRecord(1, recData, 0, recData.length);
       	 	}
       	 	recordStore.closeRecordStore();
        } 
        catch (RecordStoreException e) 
        {
        }
    }
    
    public void readHighscore()
    {
    	// Read the highscores!
    	RecordStore recordStore;
        
        int charLoc = 0, lastLoc = 0;
        String name;
        int score = 0;
        try 
        {
        	recordStore = RecordStore.openRecordStore("highScore", false );
        	byte[] recordData = recordStore.getRecord(1);
        	recordStore.closeRecordStore();

        	String recordText = new String(recordData);

        	// read the highscores and put them all in the array!
        	try
        	{
  			// Two cursors walk the text: lastLoc marks where a field starts and charLoc finds the
  			// next '|', then charLoc++ skips it. For "Ann|500|..." the name is 0..3 ("Ann"), the
  			// score 4..7 (500), and the next entry starts at 8.
  			lastLoc = 0; charLoc = 0;
  			for (int i = 0; i < 10; i++)
  			{
    			lastLoc = charLoc;
    			// A missing '|' gives -1, making substring throw, and a non-numeric score makes
    			// parseInt throw; either goes to the inner catch, which rewrites the store with
    			// defaults while entries already set stay in the array.
    			charLoc = recordText.indexOf('|', lastLoc);
    			name = recordText.substring(lastLoc, charLoc);
    			charLoc++;

    			lastLoc = charLoc;
    			charLoc = recordText.indexOf('|', lastLoc);
    			score = Integer.parseInt(recordText.substring(lastLoc, charLoc));
    			charLoc++;

    			highscores[i].set(name, score);
    		}
        	}
        	catch (Exception e)
        	{
        		resetHighscore();
        	}
        } 
        catch (RecordStoreException e) 
        {
        	// Also reached on first run when the store does not exist, so the store is created
        	// with defaults while the array keeps the values it already held.
        	resetHighscore();
        }
        
        // highscores inserted in gameCanvas
        gameCanvas.setHighscores(highscores);
    }    

    public int getMinimumHighscore()
    {
    	// The tenth slot is the lowest score, because insertHighscore keeps the table in
    	// descending order.
    	return highscores[9].score;
    }

    public void insertHighscore(String name, int score)
    {
    	// Replacing the separator keeps the name from breaking the name|score| record format that
    	// readHighscore parses.
    	name = name.replace('|', '-'); // remove the control character!
    	if (name.length() > 20) name = name.substring(0, 20);
    	
    	// The lowest entry is always overwritten, then the new one moves up while it beats the
    	// entry above. With scores 900, 700, ... 100 and a new 800, it climbs from slot 9 and
    	// stops at slot 1, because 800 is not above 900. Equal scores stop the climb, so a tie
    	// ranks below the older entry.
    	highscores[9].set(name, score);
    	
    	for (int i = 9; ((i >= 1) && (highscores[i].score > highscores[i-1].score)); i--)
    	{
    		// These two calls swap the pair: the upper entry is copied down, then the new entry is
    		// written above it.
    		highscores[i].set(highscores[i-1].name, highscores[i-1].score);
    		highscores[i-1].set(name, score);
    	}
    	
    	// The table is written to the store before the canvas receives the updated array.
    	saveHighscore();
    	
    	// oh, just fill it again
        gameCanvas.setHighscores(highscores);
    }
    
    public void setHighscoreForm(int pos)
    {
    	// pos is shown in the title and later passed to insertHighscore as the score.
    	highscorePosition = pos;
        nameForm.setTitle(texts.a(28) + " " + pos);
        this.display.setCurrent(nameForm);
    }

    public void submitHighscore(int mode)
    {
    	// Sends the entry at index 0 together with deviceId and email; the commands pass mode 0
    	// for a score submit and 1 for a registration submit.
    	submitThread = new SubmitThread(deviceId, highscores[0].name, "" + highscores[0].score , email, mode);
    	// Callers can then poll isSubmitHighscoreThreadOn and getSubmitHighscoreThreadResult until
    	// setSubmitHighscoreThreadOff clears the flag.
    	submitRunning = true;
    	gameCanvas.refresh();
    }

    /**
     * On first run stores "uid" followed by the current time in milliseconds, e.g.
     * "uid1234567890123"; later runs read that record back, so the id stays the same across
     * launches. If the store fails, uniqueId keeps the "" that old_con set.
     */
    public void setUniqueID()
    {
        RecordStore recordStore = null;
       
              try 
              {
            	 String uniqueIdString = "";
            	 recordStore = RecordStore.openRecordStore("uniqueid", true );
                 uniqueIdString = "uid" + System.currentTimeMillis();
            	 
            	 byte[] recData = uniqueIdString.getBytes();
                 
                 if (recordStore.getNumRecords() == 0) 
            	 {
	                 recordStore.addRecord(recData, 0, recData.length);
	                 uniqueId = uniqueIdString;
            	 }
            	 else 
            	 {
            		 uniqueId = new String(recordStore.getRecord(1));
            	 }
              } 
              catch (RecordStoreException e) 
              {
              }
    }
    
    public boolean isSubmitHighscoreThreadOn()
    {
    	return submitRunning;
    }
    
    public void setSubmitHighscoreThreadOff()
    {
    	submitRunning = false;
    }
    
    public String getSubmitHighscoreThreadResult()
    {
    	// Returns "" while no submission is running, so submitThread, which is null before the
    	// first submit, is not read.
    	if (submitRunning) return submitThread.getReply();
    	else return "";
    }
    
    /**
     * TextBox is limited to 1024 characters, and MIDP throws IllegalArgumentException when the
     * initial text is longer than the limit.
     */
    public void showMsg(String msg)
    {
        // shows the received message to the user
        this.display.setCurrent(new TextBox(texts.a(29), msg, 1024, TextField.ANY));
    }
    
    public void browseWapfrog()
    {
        try 
        {
        	// A failed platform request is only printed; the user sees nothing.
        	this.platformRequest(strings.a("siteUrl"));
        } 
        catch (IOException e) 
        {
			// Debug message
			System.out.println(e.toString());
        }
    }
    
    public void browseAd(String url)
    {
        try 
        {
        	this.platformRequest(url);
        } 
        catch (IOException e) 
        {
			// Debug message
			System.out.println(e.toString());
        }
    }
    
    /**
     * Returns "" when the email store does not exist yet or record 1 holds no data.
     */
    public String getEmail()
    {
        RecordStore recordStore;
        byte[] recordData;
        try 
        {
        	recordStore = RecordStore.openRecordStore("email", false );
        	recordData = recordStore.getRecord(1);
        	if (recordData == null) return "";
        	return new String(recordData);
        }
        catch (RecordStoreException e) 
        {
        	return "";
        }
    }
    
    /**
     * The email is always remembered and stored. Registration is recorded only when regCode
     * matches a five-character code derived from emailText plus strings.a("gameid"). The name-form
     * commands pass an empty regCode, so only the registration form can register.
     */
    public void saveEmail(String emailText, String regCode)
    {
    	email = emailText;
    	
    	String code = "";
        String realnumber = "";
        String md5 = ""; 
        
        // emailText plus the gameid setting, as bytes, is the input the code is derived from;
        // another email gives a different code.
        String String = emailText + strings.a("gameid");
    	
        byte[] opbyte = String.getBytes();
        i Md5 = new i(opbyte);
        

        byte[] output = Md5.a();
        md5 = i.a(output);

        // the registration code is the first five hex digits of the hash, with a-f mapped to 1-6
        for(int x = 0; x<5; x++) 
        {
        	// Each of the first five characters is kept as is, or mapped a to 1 through f to 6, so
        	// "3fa0c" would give "36103".
        	code = md5.substring(x,x+1);
    		if (code.equals("a")) code = "1";
    		if (code.equals("b")) code = "2";
    		if (code.equals("c")) code = "3";
    		if (code.equals("d")) code = "4";
    		if (code.equals("e")) code = "5";
    		if (code.equals("f")) code = "6";
            realnumber = realnumber + code;
        }
        
    	// The match is exact string equality, so extra spaces or a different length in the entered
    	// code fail.
    	if (realnumber.equals(regCode))
    	{
    		// send them words of understanding
    		gameCanvas.a(true);
                
            // also write down the registered status
            try 
            {
            	 RecordStore recordStore = null;
            	 recordStore = RecordStore.openRecordStore("registered", true );
                 
            	 byte[] recData = regCode.getBytes();
                 
                 // The stored code itself is never checked again; old_con treats any record in
                 // this store as registered.
                 if (recordStore.getNumRecords() == 0) 
            	 {
	                 recordStore.addRecord(recData, 0, recData.length);
            	 }
            	 else 
            	 {
                 	 recordStore.setRecord(1, recData, 0, recData.length);
            	 }
              } 
              catch (RecordStoreException e) 
              {
              }
    		
    	}
    	
        // and save it...
        try 
        {
        	 RecordStore recordStore = null;
        	 recordStore = RecordStore.openRecordStore("email", true );
             
        	 byte[] recData = emailText.getBytes();
             
             if (recordStore.getNumRecords() == 0) 
        	 {
                 recordStore.addRecord(recData, 0, recData.length);
        	 }
        	 else 
        	 {
             	 recordStore.setRecord(1, recData, 0, recData.length);
        	 }
          } 
          catch (RecordStoreException e) 
          {
          }
        
        // Refresh runs after both writes, whether or not registration succeeded.
        gameCanvas.refresh();
    }
    
    public void openRegistrationForm()
    {
    	display.setCurrent(registerForm);
    }
    
    /**
     * Dispatch is by Command identity, not label: several commands share the same text, such as
     * texts.a(10) for menu, close, reset and about-ok. The first if-chain handles canvas commands
     * and the second handles form commands, and a command appears in only one of them.
     */
    public void commandAction(Command command, Displayable displayable) 
    {
    	if (command == newGameCommand) {
    		gameCanvas.newRound();
    		gameCanvas.startRound();
    	}
    	else if (command == pauseCommand) {
    		// Swapping the commands keeps only one of pause and resume on the canvas at a time.
    		this.gameCanvas.removeCommand(this.pauseCommand);
    		this.gameCanvas.addCommand(resumeCommand);
    		
    	    this.game.stopped = true;
    	}
    	else if (command == resumeCommand) {
    		this.gameCanvas.removeCommand(this.resumeCommand);
    		this.gameCanvas.addCommand(pauseCommand);

    		// Resume restarts the same GameLoop object that pause stopped.
    		this.game.start();    
    	}
    	
    	else if (command == exitCommand) {
    		this.destroyApp2(false);
            this.notifyDestroyed2();
        }
        else if (command == helpCommand) 
        {
        	this.game.canvas.showHelp();
        }
    	else if (command == highscoreSubmitCommand)
    	{
    		this.submitHighscore(0);
    	}
        else if (command == optionsCommand) 
        {
    		gameCanvas.showMenu();
    		gameCanvas.showOptions();
        }
        else if (command == resetHighscoreCommand) 
        {
    		// The store is reset, reloaded into the array and given to the canvas before the table
    		// is shown.
    		resetHighscore();
    		readHighscore();
	    	gameCanvas.showHighscores();
	    	gameCanvas.refresh();
        }
        else if (command == viewHighscoreCommand) 
        {
        	gameCanvas.showHighscores();
        	gameCanvas.refresh();
        }
        else if (command == menuCommand) 
        {
    		gameCanvas.showMenu();
        }
        else if (command == backCommand) 
        {
        	gameCanvas.back();
        }
    	else if (command == myAboutOkCommand) 
    	{
    		gameCanvas.closeAbout();
    	}
    	else if (command == myAboutBrowseCommand) 
    	{
        	try 
    		{
    			this.platformRequest(strings.a("siteUrl"));
    		} 
    		catch (IOException e) 
    		{
    			// DEBUG message
    			System.out.println(e.toString());
    		}
    	}
    	else if (command == myFBFanBrowseCommand) 
    	{
        	try 
    		{
    			this.platformRequest(strings.a("shareUrl"));
    		} 
    		catch (IOException e) 
    		{
    			// DEBUG message
    			System.out.println(e.toString());
    		}
    	}
    	
        if (command == saveNameCommand)
        {
        	// A non-empty email is saved with an empty code, so it cannot register here; the name
        	// is required before the form is left.
        	if (!emailField.getString().equals("")) this.saveEmail(emailField.getString(), "");
        	if (!nameField.getString().equals(""))
        	{
        		// highscorePosition, set by setHighscoreForm(int), is used as the score of the new
        		// entry.
        		this.insertHighscore(nameField.getString(), highscorePosition);
        		this.display.setCurrent(gameCanvas);
        		gameCanvas.refresh();
        	}
        	else
        	{
        		// can't continue without a name!
            	nameForm.setTitle(texts.a(26));
        	}
        }
        else if (command == myRegisterMemberCommand) 
        {
        	display.setCurrent(registerForm);
        }
        else if (command == submitCommand)
        {
        	if (!emailField.getString().equals("")) this.saveEmail(emailField.getString(), "");
        	if (!nameField.getString().equals(""))
        	{
        		this.insertHighscore(nameField.getString(), highscorePosition);
        		this.display.setCurrent(gameCanvas);
        		// Submission starts only after insertHighscore has saved the table, and it always
        		// sends the current entry at index 0.
        		this.submitHighscore(0);
        	}
        	else
        	{
        		// can't continue without a name!
            	nameForm.setTitle(texts.a(26));
        	}
        }
        else if (command == myRegisterSaveCommand)
        {
        	// An email is required; the code field may be empty, in which case saveEmail only
        	// stores the email.
        	if (!registerEmailField.getString().equals("")) 
        	{
        		this.saveEmail(registerEmailField.getString(), registerCodeField.getString());
        		this.display.setCurrent(gameCanvas);
        	}
        	else
        	{
        		// can't continue without an email!
            	registerForm.setTitle(texts.a(27));
        	}
        }
        else if (command == myRegisterSubmitCommand)
        {
        	if (!registerEmailField.getString().equals("")) 
        	{
        		this.saveEmail(registerEmailField.getString(), registerCodeField.getString());
        		this.display.setCurrent(gameCanvas);
        		// Same as the save path but then starts a submission in mode 1.
        		this.submitHighscore(1);
        	}
        	else
        	{
        		// can't continue without an email!
            	registerForm.setTitle(texts.a(27));
        	}
        }
        else if (command == closeCommand)
        {
    		gameCanvas.closeSubmission();
        }
    }
    
    /**
     * Order matters here: Settings and Texts come first because every label comes from texts; the
     * highscores slots are filled before readHighscore; setUniqueID runs before deviceId gets the
     * id appended; and checkRegistrationExpired runs last, once the canvas exists.
     */
    public void old_con()
    {
    	strings = new Settings();
    	texts = new Texts("midlet", strings.a("language"));
    	
       	// Create new Menu Commands.
		exitCommand = new Command(texts.a(1), Command.EXIT, 99);
        newGameCommand = new Command(texts.a(2), Command.SCREEN, 1);
		pauseCommand = new Command(texts.a(3), Command.SCREEN, 1);
		helpCommand = new Command(texts.a(4), Command.EXIT, 99);
		resumeCommand = new Command(texts.a(5), Command.SCREEN, 1);
		backCommand = new Command(texts.a(6), Command.SCREEN, 5);
		saveNameCommand = new Command(texts.a(7), Command.EXIT, 99);
		submitCommand = new Command(texts.a(8), Command.EXIT, 99);
		optionsCommand = new Command(texts.a(9), Command.OK, 2);
		// Shares its label with submitCommand but is a separate object, used on the canvas rather
		// than in the name form.
		highscoreSubmitCommand = new Command(texts.a(8), Command.OK, 1);
		menuCommand = new Command(texts.a(10), Command.EXIT, 99);
		viewHighscoreCommand = new Command(texts.a(11), Command.CANCEL, 99);
		closeCommand = new Command(texts.a(10), Command.EXIT, 99);
		resetHighscoreCommand = new Command(texts.a(10), Command.CANCEL, 99);
		myAboutOkCommand = new Command(texts.a(10), Command.EXIT, 99);
		myAboutBrowseCommand = new Command(texts.a(12), Command.OK, 1);
		myFBFanBrowseCommand = new Command(texts.a(13), Command.OK, 2);
		myRegisterSubmitCommand = new Command(texts.a(14), Command.OK, 1);
		myRegisterSaveCommand = new Command(texts.a(15), Command.OK, 2);
		myRegisterMemberCommand = new Command(texts.a(15), Command.OK, 2);
        
        wapfrogStream = null;
        wapfrogImage = null;
        uniqueId = "";
        deviceId = null;
        
        // Get email
        email = getEmail();
        submitRunning = false;
        
        // the text fields for inserting a name for submitting the highscore
        nameField = new TextField(texts.a(16), "", 32, TextField.ANY);
        // Prefilled with the stored email so the user does not retype it.
        emailField = new TextField(texts.a(17), email, 128, TextField.ANY);

        // ..and the fields for entering the registration code
        registerEmailField = new TextField(texts.a(16), "", 32, TextField.ANY);
        registerEmailField = new TextField(texts.a(17), email, 128, TextField.ANY);
        registerCodeField = new TextField(texts.a(30), email, 128, TextField.ANY);
        
        // Slots start null and are filled by the loop further down before readHighscore runs.
        highscores = new Highscore[10];
        
        // midlet specific stuff
        highscorePosition = 0;
		display = Display.getDisplay(this);

		// The canvas starts with only the new-game and exit commands; the others are handed over
		// below.
		gameCanvas = new GameCanvas(display);
        gameCanvas.addCommand(newGameCommand);
        gameCanvas.addCommand(exitCommand);

        // Check if registered already
        try
        {
        	RecordStore regStore;
        	regStore = RecordStore.openRecordStore("registered", true);
        	// Any record at all counts as registered; if the store cannot be opened, the app is
        	// treated as unregistered.
        	if (regStore.getNumRecords() == 0) gameCanvas.a(false);
        	else gameCanvas.a(true);
        }
        catch (RecordStoreException e)
        {
        	gameCanvas.a(false);
        }
        
        // give the commands to the canvas
        gameCanvas.optionsCommand = optionsCommand;
        gameCanvas.highscoreSubmitCommand = highscoreSubmitCommand;
        gameCanvas.menuCommand = menuCommand;
        gameCanvas.viewHighscoreCommand = viewHighscoreCommand;
        gameCanvas.resetHighscoreCommand = resetHighscoreCommand;
        gameCanvas.closeCommand = closeCommand;
        gameCanvas.newGameCommand = newGameCommand;
        gameCanvas.helpCommand = helpCommand;
        gameCanvas.pauseCommand = pauseCommand;
        gameCanvas.backCommand = backCommand;
        gameCanvas.myRegisterMemberCommand = myRegisterMemberCommand;
        gameCanvas.myAboutOkCommand = myAboutOkCommand;
        gameCanvas.myAboutBrowseCommand = myAboutBrowseCommand;
        gameCanvas.myFBFanBrowseCommand = myFBFanBrowseCommand;

        // Add registration command only in shareware
        if (!gameCanvas.b_3()) gameCanvas.addCommand(myRegisterMemberCommand);
        
        gameCanvas.setCommandListener(this);
        
        try
        {
	        // On an IOException the image stays null and the forms are built without the earlier
	        // stream being reused.
	        wapfrogStream = this.getClass().getResourceAsStream("/wapfrog.png");
	        wapfrogImage = Image.createImage(wapfrogStream);
	        wapfrogStream.close();
        }
        catch(IOException e)
        {
        	// well, no image then
        }
        
        // create the highscore name form
        nameForm = new Form(texts.a(18));
        nameForm.append(nameField);
        // only append if they haven't entered email yet
        if (email == "")
        {
        	nameForm.append(emailField);
        	nameForm.append(texts.a(19));
        }
        nameForm.append(texts.a(20));
        nameForm.append(texts.a(21));
        nameForm.append(wapfrogImage);
        nameForm.addCommand(saveNameCommand);
        nameForm.addCommand(submitCommand);
        nameForm.setCommandListener(this);
        
        // Create the registration form
        registerForm = new Form(texts.a(15));
        registerForm.append(registerEmailField);
        registerForm.append(registerCodeField);
        registerForm.append(texts.a(22));
        registerForm.append(texts.a(23));
        registerForm.append(texts.a(24));
        registerForm.append(wapfrogImage);
        registerForm.addCommand(myRegisterSubmitCommand);
        registerForm.addCommand(myRegisterSaveCommand);
        registerForm.setCommandListener(this);
        
        // Create the highscore array
        for (int i = 0; i < 10; i++)
	    {
        	try
        	{
	    		highscores[i] = new Highscore();
	    		highscores[i].set(texts.a(25), 0);
        	}
        	catch (Exception e)
        	{
        	}
        }        
        
        // give the unique ID
        setUniqueID();
        
        // read the highscores
        readHighscore();

        // Get the phone id for identification of the player!
        
        deviceId = System.getProperty("microedition.platform");
        
        // The first non-null value from the platform property and a chain of vendor-specific IMEI
        // properties is used, and "Unknown" otherwise.
        if (deviceId == null) deviceId = System.getProperty("com.siemens.imei");
        if (deviceId == null) deviceId = System.getProperty("com.samsung.imei");
        if (deviceId == null) deviceId = System.getProperty("IMEI");
        if (deviceId == null) deviceId = System.getProperty("com.motorola.IMEI");
        if (deviceId == null) deviceId = System.getProperty("com.sonyericsson.imei");
        if (deviceId == null) deviceId = System.getProperty("com.nokia.IMEI");
        if (deviceId == null) deviceId = System.getProperty("phone.imei");
        if (deviceId == null) deviceId = "Unknown";

        // Optional CellID and IMSI values and the stored unique id are appended with ';', e.g.
        // "Unknown;uid1234567890123" when neither property exists.
        if (System.getProperty("CellID") != null) deviceId = deviceId + ";" + System.getProperty("CellID");
        if (System.getProperty("IMSI") != null) deviceId = deviceId + ";" + System.getProperty("IMSI");

        deviceId = deviceId + ";" + uniqueId;
        
        // Runs on every old_con call, and each run lowers the stored countdown by one.
        gameCanvas.b(this.checkRegistrationExpired());
    }
    
    /**
     * Returns 100 at once when gameCanvas.b_3() is true or gameCanvas.a_4("shareware") is "no".
     * Otherwise the stored counter, or 100 if it is missing, is replaced by the parsed setting
     * when it is above 90, then decreased and saved. With a setting of "30", the first launch
     * stores 29 and the next stores 28. A non-numeric setting keeps returning 99.
     */
    public int checkRegistrationExpired()
    {
    	int expired;
    	
    	if (gameCanvas.b_3()) return 100;
    	if ((gameCanvas.a_4("shareware")).equals("no")) return 100;
    	
    	expired = getSharewareCounter();
    	if (expired > 90)
    	{
    		try
    		{
    			expired = Integer.parseInt(gameCanvas.a_4("shareware"));
    		}
    		catch (Exception e)
    		{
    			// just assume a big number
    			expired = 100;
    		}
    	}
    	// The decrement happens on every call, so the value returned is the one just saved.
    	expired--;
    	
        RecordStore recordStore;
        String sharewareCounterString = "" + expired;
   	
        try 
        {
	   		recordStore = RecordStore.openRecordStore("regCount", true );
				
	   	   	byte[] recData = sharewareCounterString.getBytes();
            
			if (recordStore.getNumRecords() == 0) 
			{
				recordStore.addRecord(recData, 0, recData.length);
			}
			else 
			{
				recordStore.setRecord(1, recData, 0, recData.length);
			}
        } 
        catch (RecordStoreException e) 
        {
        }
        
        return expired;
    }
 
    /**
     * Returns 100 when the store does not exist or its record does not parse as a number, which
     * makes checkRegistrationExpired fall back to the shareware setting.
     */
    public int getSharewareCounter()
    {
    	int expired = 100;
		RecordStore recordStore;
		
	    try 
	    {
	    	recordStore = RecordStore.openRecordStore("regCount", false );

	        byte[] recordData = recordStore.getRecord(1);
	        String sharewareCounterString = new String(recordData);
	        
	        try
	        {
	        	expired = Integer.parseInt(sharewareCounterString);
	        }
	        catch (Exception e)
	        {
	        }
        }
        catch (RecordStoreException e) 
        {
        }
 	   	return expired;
    }
    
	
}
