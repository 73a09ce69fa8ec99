/*
 * Runs a Windows console-style tool that flashes R-ION firmware with the sam-ba program and then
 * copies files from a local R-ION folder to the device through a Sox client. main sets up the
 * Swing window, the rxtxSerial library and sam-ba's Tcl files, picks a firmware file with
 * checkFirmwareFile, and then loops forever. In each round Program_Firmware waits for a key,
 * writes r-ion.tcl and runs sam-ba; when the R-ION folder exists, Send_Files finds the COM port,
 * starts a router and uploads files; SHOW_RESULT and programAgain then report the outcome and
 * wait. All state lives in static fields shared by every method, and all text reaches the window
 * through BAS and YAZ, which choose Turkish or English from dil.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;

import org.apache.commons.io.FileUtils;

import sedona.Slot;
import sedona.Str;
import sedona.Value;
import sedona.dasp.DaspSocket;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;
import sedona.sox.SoxFile;

public class RION_Programmer extends JFrame {

	/**
	 * Shown in the window title in both languages.
	 */
	static String programmerVersion = "V3.07";
	private static final long serialVersionUID = 1243232641313635503L;
	static String				komut;							//Command prompt commands
	static File					workFolder;						//The folder of program
	static String				sambaPath 						= "";				//The SAMBA path
	static int					versiyon 						= 0;				//Firmware version
	static String				firmwareFile 					= "";				//The name of the firmware file
	static int					dil 							= 0;				//0 - Turkish		1 - English
	static int					actualSeri						= -1;				//The serial port number where R-ION is connected
	/**
	 * Set by the key listener on the Swing event thread and polled by waitForKey on the main
	 * thread, so it is volatile to make the change visible across threads.
	 */
	static volatile boolean		tus								= false;			//key control
	
	//DISPLAY
	static JFrame pencere = new JFrame("R-ION PROGRAMLAYICI   " + programmerVersion);		//Main window
	/**
	 * Every message, prompt and result is appended here through BAS, YAZ or waitForKey; its
	 * colours signal the state, with red for errors and green for success.
	 */
	static JTextArea	disp		=	new JTextArea();	//Main window display text
	
	/**
	 * Kept between rounds so Start_Serial_Router can close the previous router before it opens a
	 * new one.
	 */
	static my_SerialPtpRouter router = null;
	
	/**
	 * Set from which Program Files folder holds sam-ba rather than from a system query, and later
	 * used by Find_Rion_Port to pick the 64-bit or 32-bit devcon executable.
	 */
	static boolean isOperatingSystem64bit;

	//*************************************************************************************************************
	//**************************************** MAIN PROGRAM *******************************************************
	//*************************************************************************************************************
    public static void main(String[] args) throws IOException {
    	UYU(2000);
    	// Any key press in the text area counts as an answer to the current waitForKey prompt;
    	// press and release are not told apart.
    	KeyListener listener = new KeyListener(){
    		public void keyPressed(KeyEvent e){
    			tus = true;
    		}
    		public void keyReleased(KeyEvent e){
    		}
    		public void keyTyped(KeyEvent e){
    		} 	
    	};
    	
    	//Setting up the display window
    	Container contentPane = pencere.getContentPane();
    	disp.setFont(new Font("Monospaced", Font.BOLD, 15));
    	disp.setForeground(Color.white);
    	disp.setEditable(false);
    	DefaultCaret	caret	=	(DefaultCaret)disp.getCaret();
    	// ALWAYS_UPDATE makes the caret follow text that the main thread appends, so the scroll
    	// pane stays at the newest line.
    	caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    	contentPane.add(disp, BorderLayout.SOUTH);
        JScrollPane scrollPane = new JScrollPane(disp);
        scrollPane.setPreferredSize(new Dimension(680, 750));
        contentPane.add(scrollPane, BorderLayout.CENTER);
    	
    	pencere.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    	pencere.pack();
    	pencere.setVisible(true);
    	disp.setBackground(Color.black);
    	disp.setForeground(Color.white);
    	// The listener sits on the text area, so key presses only count while it has keyboard
    	// focus.
    	disp.addKeyListener(listener);
        
        //determining the interface language
    	String lisan = System.getProperty("user.language");
    	// dil stays 0 (Turkish) only when the JVM's user.language is exactly "tr"; every other
    	// locale switches the interface and title to English.
    	if(!lisan.equals("tr")){
    		dil = 1;
            pencere.setTitle("R-ION PROGRAMMER   " + programmerVersion);
    	}

    	//Thinking that the firmware file is in the running folder
	    workFolder = new File(new File(".").getCanonicalPath());
	    pencere.setIconImage(Toolkit.getDefaultToolkit().getImage(workFolder + "\\files\\ontrol_icon.jpg"));
    	
	    //DELETE LOG AND TCL FILES
	    File del;
		// The log and Tcl script from an earlier run are removed so that a stale log.txt cannot be
		// mistaken for the output of this run.
		del = new File(workFolder + "\\files\\log.txt");
		del.delete();
	    del = new File(workFolder + "\\files\\r-ion.tcl");
	    del.delete();
	    
	    //Checking if the specific java is installed
	    File javaHome = new File(System.getProperty("java.home")); 
	    if(!javaHome.exists()) {
	    	ERROR_QUIT("JAVA bulunamadı, lütfen yükleyiniz!", "JAVA could not be found, please install it!"); 	
	    }
	    // The serial library DLL is expected inside the running JRE's bin folder; when it is
	    // missing it is copied there from the files folder.
	    File rxtxdll = new File(javaHome.getAbsolutePath() + "\\bin\\rxtxSerial.dll");
		
	    String windowsDrive = System.getenv("SystemDrive");	//usually "C:"
		//checking PC to be 64bit or 32bit and where is sam-ba folder
		if((new File(windowsDrive + "\\Program Files (x86)\\Atmel\\sam-ba_2.12\\sam-ba.exe")).exists()) {
			isOperatingSystem64bit = true;
			sambaPath = windowsDrive + "\\Program Files (x86)\\Atmel\\sam-ba_2.12";
			//Copy the 64 bit rxtxSerial if it is not installed.
			if(!rxtxdll.exists()) {
				File rxtxSource = new File(workFolder + "\\files\\rxTxSerial\\rxtxSerial_64.dll");
				if(rxtxSource.exists()) {
					try {
						// Writing into the JRE folder can fail without administrator rights, which
						// is why the copy failure message asks for them; ERROR_QUIT then ends the
						// program.
						FileUtils.copyFile(rxtxSource, rxtxdll);
					} catch(Exception e) {
						ERROR_QUIT("64 bit rxtxSerial.dll kopyalanamadı, yönetici olarak çalıştırınız!!!", 
										"64 bit rxtxSerial.dll can not be copied, run as administrator!!!");
					}
				}
				else
					ERROR_QUIT("64 bit rxtxSerial.dll bulunamadı!!!", "64 bit rxtxSerial.dll can not be found!!!");
				if(!rxtxSource.exists())
					ERROR_QUIT("64 bit rxtxSerial.dll kopyalama hatası!!!", "64 bit rxtxSerial.dll copying error!!");
			}
		}
		else if((new File(windowsDrive + "\\Program Files\\Atmel\\sam-ba_2.12\\sam-ba.exe")).exists()) {
			isOperatingSystem64bit = false;
			sambaPath = windowsDrive + "\\Program Files\\Atmel\\sam-ba_2.12";
			//Copy the 32 bit rxtxSerial if it is not installed.
			if(!rxtxdll.exists()) {
				File rxtxSource = new File(workFolder + "\\files\\rxTxSerial\\rxtxSerial_32.dll");
				if(rxtxSource.exists()) {
					try {
						FileUtils.copyFile(rxtxSource, rxtxdll);
					} catch(Exception e) {
						ERROR_QUIT("32 bit rxtxSerial.dll kopyalanamadı, yönetici olarak çalıştırınız!!!",
										"32 bit rxtxSerial.dll can not be copied, run as administrator!!!");
					}
				}
				else
					ERROR_QUIT("32 bit rxtxSerial.dll bulunamadı!!!", "32 bit rxtxSerial.dll can not be found!!!");
				if(!rxtxSource.exists())
					ERROR_QUIT("32 bit rxtxSerial.dll kopyalama hatası!!!", "32 bit rxtxSerial.dll copying error!!");
			}
		}
		else
			ERROR_QUIT("SAM-BA bulunamadı!!!", "SAM-BA not found!!!");

		//checking the boards.tcl file header, replacing the SAM-BA tcl files if it is not ours
		File fileControl = new File(sambaPath + "\\tcl_lib\\boards.tcl");
		FileReader in = new FileReader(fileControl);
		// Because the || operators short-circuit, reading stops at the first character that
		// differs from the seven-character marker, and any mismatch triggers the replacement of
		// sam-ba's Tcl files.
		if(in.read() != '#' || in.read() != 'O' || in.read() != 'N' || in.read() != 'T' || in.read() != 'R' || in.read() !='O' || in.read() != 'L')
		{
			in.close();
			//deleting the old files
			fileControl.delete();
			del = new File(sambaPath + "\\tcl_lib\\devices\\devices.tcl");
			del.delete();
			
			//copying the new files
			File inputFile = new File(workFolder + "\\files\\boards.tcl");
			File outputFile = new File(sambaPath + "\\tcl_lib\\boards.tcl");

			in = new FileReader(inputFile);
			// Copied one character at a time through FileReader and FileWriter, so the text passes
			// through the platform's default character encoding.
			FileWriter out = new FileWriter(outputFile);
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
			in.close();
			out.close();

			inputFile = new File(workFolder + "\\files\\devices.tcl");
			outputFile = new File(sambaPath + "\\tcl_lib\\devices\\devices.tcl");

			in = new FileReader(inputFile);
			out = new FileWriter(outputFile);
			while ((c = in.read()) != -1)
				out.write(c);
			in.close();
			out.close();
			
			//copying r-ion_board.tcl
			File theDir = new File(sambaPath + "\\tcl_lib\\r-ion_board");
			// The board folder and its r-ion_board.tcl are only created when the folder is absent;
			// an existing folder is left untouched even when boards.tcl was replaced.
			if (!theDir.exists()) {
				theDir.mkdir();
			    inputFile = new File(workFolder + "\\files\\r-ion_board.tcl");
			    outputFile = new File(sambaPath + "\\tcl_lib\\r-ion_board\\r-ion_board.tcl");
			    in = new FileReader(inputFile);
			    out = new FileWriter(outputFile);
			    while ((c = in.read()) != -1)
			    	out.write(c);
			    in.close();
			    out.close();
			}
		}
		else
			in.close();
	    
		//checking what is the firmware file name and version
		checkFirmwareFile();
	
		// Each round runs until a key is pressed in programAgain, so one session can program many
		// devices one after another.
		while(true) {			//Continuous firmware programming loop
			boolean r = Program_Firmware();
			if(r)
				YAZ("R-ION yazılımı yüklendi, cihaz yeniden başlatılıyor...","R-ION firmware is updated, restarting...", 2);
			else
				YAZ("R-ION yazılımı yüklenemedi!","R-ION firmware can not be updated!", 2);
		
		    //Uploading the R-ION firmware folder
		    File f = new File("R-ION");
		    if (f.exists() && f.isDirectory()) {
		    	Properties props = System.getProperties();
		    	// The timeouts are set as system properties before Send_Files opens its Dasp
		    	// socket.
		    	props.setProperty("dasp.receiveTimeout", "8000");
		    	props.setProperty("dasp.connectTimeout", "1000");
		    	// The flash result is passed in so the flash is not formatted again after a
		    	// firmware update, and the return value replaces r, so the shown result then
		    	// reflects the file transfer.
		    	r = Send_Files(r);
		    }
			SHOW_RESULT(r);
			
		    programAgain();
		}
    }
	
	/**
	 * Polls Find_Rion_Port up to 30 times, printing a dot and sleeping one second after each try,
	 * so the wait is about 30 seconds plus the time each devcon run takes.
	 */
	static boolean Start_Serial_Router() {
		int comPort = -1;
		int counter = 0;
		while ((counter < 30) && (comPort == -1)) { //Wait 30 seconds untill finding R-ION.
			comPort = Find_Rion_Port();
			counter++;
			BAS(".");
			UYU(1000);
		}
		if (comPort == -1) {
			showError("R-ION bağlantısı bulunamadı!", "R-ION connection could not be detected!");
			return false;
		}
		YAZ("\r\nR-ION COM"+comPort+" üzerinde bulundu, bağlanılıyor...", "R-ION has found on COM"+comPort+", connecting...", 2);
		String rionPort = "COM"+comPort;
		// A router left from an earlier round is closed before a new one is started on the found
		// COM port.
		if(router != null)
			router.Close_Comms();
		router = new my_SerialPtpRouter();
		router.Start_Tunnel(rionPort, disp);
		return true;
	}
	
	/**
	 * slotId indexes the component type's slot array directly; an index out of range or any Sox
	 * error is caught, printed to the console and shown in the window, and the call simply
	 * returns.
	 */
	static void Invoke_An_Action(SoxClient client, int componentId, int slotId, Value arg) {
		SoxComponent c = null;
		try {
		    c = client.load(componentId);
			Slot[] slots = c.type.slots;
		    Slot s = slots[slotId];
			client.invoke(c, s, arg);
		} catch (Exception e) {
			e.printStackTrace();
			BAS(e.toString() + "\r\n");
		}
	}

	//Deletes the flash memory
	static void Format_Flash(SoxClient client) {
	    SoxComponent c = null;
	    try {
		    // The slot named "deleteFile" is looked up by name on component 2; s is reset to null
		    // after each mismatch, so it is non-null only when the slot was found, and with no
		    // such slot nothing is invoked.
		    c = client.load(2);
			Slot[] slots = c.type.slots;
		    Slot s = null;
			for(int f = 0; f < slots.length; f++) {
				s = slots[f];
				if(s.name.equals("deleteFile"))
					break;
				s =	null;
			}
		    if(s != null) {
			    // The argument "0:" is passed to deleteFile as a Str value.
			    Str v = Str.make("0:");
			    client.invoke(c, s, v);
		    }
		} catch (Exception e) {
			e.printStackTrace();
			BAS(e.toString() + "\r\n");
		}
	}
	
	/**
	 * Returns false when the port is not found, when any folder upload fails or when any exception
	 * occurs; true means every listed folder was sent.
	 */
	static boolean Send_Files(boolean isFirmwareUpgraded) {
		YAZ("R-ION klasörü bilgisayarda bulundu, içindeki dosyalar cihaza kopyalanacak.", "R-ION folder is found and the files inside will be copied to the device.", 1);
		YAZ("R-ION bağlantısı aranıyor, lütfen bekleyiniz.","Searching for the R-ION connection, please wait.", 1);
		if(!Start_Serial_Router()) return false;
	    boolean restart = false;
	    DaspSocket sock = null;
	    SoxClient client = null;
	    try {
			// sedona.home is set to the grandparent of the work folder; the flash format and the
			// automatic restart below run only when that grandparent folder is named "sedona".
			File sedonaFolder = workFolder.getParentFile().getParentFile();
		    System.getProperties().setProperty("sedona.home", sedonaFolder.getAbsolutePath());

			sock = DaspSocket.open(-1, null, 14);	//Sedona Socket Creating *********************************
			sock.traceReceive = false;
			sock.traceSend = false;
			client = new SoxClient(sock, InetAddress.getByName("localhost"), 1876, "admin", "PASSWORD_PLACEHOLDER");
			client.connect();

			//if there is a new app.sab and kits.scode in the folder, delete the flash memory and then, copy the new files.
		    File sab = new File(workFolder + "\\R-ION\\app.sab");
		    File scode = new File(workFolder + "\\R-ION\\kits.scode");
			// The root upload and the later restart happen only when both app.sab and kits.scode
			// are present; with either one missing, only the subfolders are sent.
			if(sab.exists() && scode.exists()) {
				// After a firmware flash the flash is not formatted again; formatting happens only
				// when this round's flash failed.
				if(!isFirmwareUpgraded) {
					if(sedonaFolder.getName().equals("sedona")) {
						YAZ("Sedona Home : "+sedonaFolder.getAbsolutePath(),"Sedona Home : "+sedonaFolder.getAbsolutePath(), 2);
						YAZ("Flash formatlanıyor...","The flash is being formatted...", 1);
						Format_Flash(client);
					}
					else
						YAZ("sedona klasörü bulunamadı.Niagara/sedona/ontrol/R-ION_Firmware altında tekrar çalıştırınız.",
								"Can't locate sedona root.Try running this utility under Niagara/sedona/ontrol/R-ION_Firmware folder", 1);
				}
				// The empty folder name makes Send_Files_In_Folder read the R-ION folder itself,
				// sending app.sab and kits.scode as their .stage names.
				if(!Send_Files_In_Folder(client, "")) { client.close(); sock.close(); return false; }		//Sending new app.sab and kits.scode files
				restart = true;
			}
			// The subfolders are sent in this fixed order, and the first failure closes the client
			// and socket and stops the transfer with false.
			if(!Send_Files_In_Folder(client, "system"))	{ client.close(); sock.close(); return false; }	//Sending new system files
			if(!Send_Files_In_Folder(client, "fonts"))	{ client.close(); sock.close(); return false; }	//Sending new fonts
			if(!Send_Files_In_Folder(client, "images"))	{ client.close(); sock.close(); return false; }	//Sending new images
			if(!Send_Files_In_Folder(client, "m"))      { client.close(); sock.close(); return false; }	//Sending new files of the m folder
			if(!Send_Files_In_Folder(client, "apps")) 	{ client.close(); sock.close(); return false; }	//Sending new files of the apps folder
			
			if(restart) {
				if(sedonaFolder.getName().equals("sedona")) {
					YAZ("R-ION yeniden başlatılıyor.","R-ION is being restarted.",2);
					// Invokes slot 4 of component 0 with no argument, after all folders have been
					// sent.
					Invoke_An_Action(client, 0, 4, null);				//RESTART THE R-ION even after the firmware upgradation
				}
				else
					YAZ("Lütfen programlamadan sonra cihazı yeniden başlatınız.","Please restart the device after programming.",1);
			}
			client.close();
			sock.close();
	    } catch (Exception e) {
	    	BAS(e.toString()+"\r\n");
	    	if(client != null) client.close();
	    	if(sock != null) sock.close();
	    	// On an exception the client and socket are closed only when they were created, and
	    	// the router is closed before returning false.
	    	router.Close_Comms();
	    	return false;
	    }
		router.Close_Comms();
		return true;
	}
	
	/**
	 * Sends only the regular files directly inside the folder; subfolders are not entered, and any
	 * exception, including a failed putFile, is shown and makes the result false.
	 */
	static boolean Send_Files_In_Folder(SoxClient c, String rionFolderName)
    {
		try {
			File folderInComputer = new File(workFolder + "\\R-ION\\" + rionFolderName);	// Where to get the files
			File[] listOfFiles = folderInComputer.listFiles();					// All the files in this folder
			for (int i = 0; i < listOfFiles.length; i++) {						// Loop over the files
				if (listOfFiles[i].isFile()) {
					String fileName = listOfFiles[i].getName();
					// The two application files go up under .stage names, so app.sab becomes
					// app.sab.stage.
					if (fileName.equals("app.sab")) 							fileName = "app.sab.stage";
					else if (fileName.equals("kits.scode")) 					fileName = "kits.scode.stage";
					// The device path is the folder name, a backslash and the file name, for
					// example fonts\x.fnt; for the root call it starts with a bare backslash.
					String fileNameInRion = rionFolderName+"\\"+fileName;
					YAZ("Kopyalanan dosya : "+fileNameInRion, "Copying : "+fileNameInRion, 1);
					c.putFile(fileNameInRion, SoxFile.make(listOfFiles[i]), null, null);
				}
			}
			return true;
		} catch (Exception e) {
			BAS(e.toString()+"\r\n");
			return false;
		}
    }
	
	/**
	 * Runs devcon's find command for one fixed USB hardware ID and reads its output line by line;
	 * the first line that contains "(COM" gives the port number, and -1 means no such line or an
	 * IO error.
	 */
	static int Find_Rion_Port() {
		BufferedReader out;
		Process pr;
		String lineout = null;
		InputStream stdout = null;
		try {
			if(isOperatingSystem64bit){
				String[] myCommand = {workFolder + "\\files\\devcon_64bit.exe", "find", "USB\\VID_03EB&PID_2404"};
				pr = Runtime.getRuntime().exec(myCommand);
			}
			else{
				String[] myCommand = {workFolder + "\\files\\devcon_32bit.exe", "find", "USB\\VID_03EB&PID_2404"};
				pr = Runtime.getRuntime().exec(myCommand);
			}
			stdout = pr.getInputStream();
			out = new BufferedReader(new InputStreamReader(stdout));
			while((lineout = out.readLine()) != null) {
				if(lineout.contains("(COM")){
					int index = lineout.indexOf("COM");
					// The number is the text after "COM" up to the last character, so a line
					// ending in "(COM7)" gives substring "7" and returns 7.
					int comNo = Integer.parseInt(lineout.substring(index+3, lineout.length()-1));
					out.close();
					return comNo;
				}
			}
			out.close();
		} catch (IOException e) {
			BAS(e.toString()+"\r\n");
		}
		return -1;
	}
	
	/**
	 * A file named R-ION.bin in the current directory takes priority and returns at once with
	 * versiyon 0; otherwise R-ION_*.bin files in the work folder are scanned.
	 */
	static void checkFirmwareFile(){
		String fileName;
		String filever;
		versiyon = 0;
		//Looking if there is an ARGE R-ION.bin file -> used primarily for development
		firmwareFile = "R-ION.bin";
		File f = new File(firmwareFile);
		if(f.exists())
			return;
		//if not looking for standard R-ION_*.bin files
		File[] listOfFiles = workFolder.listFiles();		//All the files in this folder
		for (int i = 0; i < listOfFiles.length; i++) {		//Loop over the files
		  if (listOfFiles[i].isFile()) {					//If the selected is a file
			fileName = listOfFiles[i].getName();					//Taking its name to fileName string
		    if(fileName.startsWith("R-ION_") && fileName.endsWith(".bin")) {
		    	// The first TEST file met ends the scan and sets versiyon to -1, even if a
		    	// numbered file was chosen earlier in the listing.
		    	if(fileName.contains("TEST")){
		    		firmwareFile = fileName;
		    		versiyon = -1;
		    		break;
		    	}
		    	// The version is the three digits before ".bin". For example, R-ION_307.bin gives
		    	// 307, displayed as 3.07. A file without them is skipped. If two files have the same
		    	// number, the first one listed wins.
		    	filever = fileName.substring(fileName.length()-7, fileName.length()-4);
	    		// Names have at least 10 characters here, since "R-ION_" and ".bin" are both
	    		// required, so the substring indices cannot go below zero.
	    		if(filever.matches("[0-9]{3}") && Integer.parseInt(filever) > versiyon){
	    			versiyon = Integer.parseInt(filever);
	    			firmwareFile = fileName;	
	    		}
		    }
		  }
		}
		// versiyon is still 0 when no TEST file and no file with three valid digits greater than
		// zero was found.
		if (versiyon == 0)
			ERROR_QUIT("R-ION program dosyası bulunamadı!!!", "P-ION firmware file not found!!!");
	}
		
	/**
	 * Shows the message in the chosen language on a red background, waits for any key and then
	 * exits with status 0, so callers never continue after it.
	 */
	static void ERROR_QUIT(String t, String e) {
		disp.setBackground(Color.red);
		disp.setForeground(Color.black);
		if(dil == 0)
			BAS(t);
		else
			BAS(e);
		BAS("\r\n\r\n");
		waitForKey("Çıkmak için herhangi bir tuşa basınız.", "Press any key to quit.");
		System.exit(0);
	}
	
	static void waitForKey(String tr, String en) {
		String waitMessage;
		if(dil == 0)
			waitMessage = tr;
		else
			waitMessage = en;
		// The prompt blinks: it is appended, shown for 500 ms, then its last len characters are
		// cut off again, and the loop repeats until the listener sets tus.
		int len = waitMessage.length();
		// tus is cleared first so that a key pressed before the prompt appeared does not answer
		// it.
		tus = false;
		while(!tus) {
			disp.append(waitMessage);
			UYU(500);
			disp.replaceRange(null, disp.getText().length() - len, disp.getText().length());
			UYU(100);
		}
	}


	static void UYU(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static void showError(String tr, String en) {
		disp.setBackground(Color.red);
		disp.setForeground(Color.white);
		BAS("\r\n---------------------------------------------------------------------------\r\n");
		YAZ(tr, en, 1);
		BAS("---------------------------------------------------------------------------\r\n");
	}

	static void BAS(String s) {
		disp.append(s);
	}
	
	/**
	 * satır is the number of line breaks appended after the text; 0 keeps the next output on the
	 * same line.
	 */
	static void YAZ(String tr, String en, int satır) {
		if(dil == 0)
			disp.append(tr);
		else
			disp.append(en);
		for(int f=0;f<satır;f++)
			disp.append("\r\n");
	}
	
	/**
	 * Runs the three steps in order: confirmation, script creation, then sam-ba; the script must
	 * exist before Programming starts sam-ba.
	 */
	static boolean Program_Firmware(){
		disp.setBackground(Color.black);
		disp.setForeground(Color.white);
		BAS("***************************************************************************\r\n");
		if(dil == 0)
			BAS("************************ R-ION YAZILIM GÜNCELLEYİCİ ***********************\r\n");
		else
			BAS("************************** R-ION FIRMWARE UPDATER *************************\r\n");
		BAS("***************************************************************************\r\n\r\n");
		Program_Start();		//Show the firmware info and wait for confirmation
		Create_tclFile();		//Prepairing the r-ion.tcl file
		return Programming();	//SAMBA action
	}

	//Creating the R-ION.tcl file with the required SAMBA commands
	static void Create_tclFile() {
		try {
			FileWriter file = new FileWriter(workFolder + "\\files\\r-ion.tcl");
			BufferedWriter script = new BufferedWriter(file);
			// The script erases the flash, sends the firmware file to address 0x400000, runs a
			// lock command on each of 16 sectors (i from 0 to 15), sets two GPNVM bits and ends
			// with one register write.
			script.write("FLASH::EraseAll\r\n");
			// For two fixed network work folders the firmware is given as a full path with every
			// backslash doubled for Tcl; anywhere else only the bare file name is written.
			if(workFolder.toString().equals("\\\\fileserver.example\\ortak\\7Imalat\\4Urunyazilim\\R-ION\\sedona\\ontrol\\R-ION_Firmware"))
				script.write("send_file {Flash} \"\\\\\\\\fileserver.example\\\\ortak\\\\7Imalat\\\\4Urunyazilim\\\\R-ION\\\\\\sedona\\\\ontrol\\\\R-ION_Firmware\\\\" + firmwareFile + "\"" + " 0x400000 0\r\n");
			else if(workFolder.toString().equals("\\\\fileserver.example\\ortak\\7Imalat\\4Urunyazilim\\TEST\\R-ION\\sedona\\ontrol\\R-ION_Firmware"))
				script.write("send_file {Flash} \"\\\\\\\\fileserver.example\\\\ortak\\\\7Imalat\\\\4Urunyazilim\\\\TEST\\\\R-ION\\\\\\sedona\\\\ontrol\\\\R-ION_Firmware\\\\" + firmwareFile + "\"" + " 0x400000 0\r\n");
			else
				script.write("send_file {Flash} \"" + firmwareFile + "\"" + " 0x400000 0\r\n");
			script.write("global   target\r\n");
			script.write("for {set i 0} {$i <= 15 } {incr i} {\r\n");
			script.write("if {[catch {TCL_Write_Int $target(handle) $GENERIC::appletCmd(lock) 0x20001040} 0] } {error \"Error Writing Applet command\"}\r\n");
			script.write("if {[catch {TCL_Write_Int $target(handle) $i 0x20001048} 0] } {error \"Error Writing Applet page\"}\r\n");
			script.write("if {[catch {set result [GENERIC::Run $GENERIC::appletCmd(lock)]} 0]} {error \"Applet unlock command has not been launched\"}\r\n");
			script.write("puts \"-I- Sector $i locked\"}\r\n");
			script.write("FLASH::ScriptGPNMV 2\r\n");
			script.write("FLASH::ScriptGPNMV 0\r\n");
			script.write("TCL_Write_Int $target(handle) 0xA5000005 0x400E1400");
			script.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//Asking for confirmation
	static void Program_Start(){
		// Three cases: the R-ION.bin build, a numbered release whose version is printed, or a TEST
		// file (versiyon -1).
		if(firmwareFile.equals("R-ION.bin"))
			BAS("ARGE versiyonu yüklenecek...\r\n");
		else {
			if (versiyon > 0) {
				YAZ("Yüklenecek Firmware Versiyonu : ","The Firmware Version to be loaded : ", 0);
				printVersion(versiyon);
				BAS("\r\n");
			}	
			else
				BAS("R-ION TEST Programı yüklenecek...\r\n");
		}
		waitForKey("Programlamaya başlamak için herhangi bir tuşa basınız.","Press any key to start programming.");
		BAS("\r\n");
	}

	/**
	 * Prints the integer as a major part and two-digit minor part, so 307 prints "3.07" and 5
	 * prints "0.05".
	 */
	static void printVersion(int ver)
	{
		BAS(""+ver/100+".");
		BAS(String.format("%02d\r\n", ver%100));
	}
	
	//SAMBA actions
	static boolean Programming() {
		YAZ("Programlanıyor...","Programming...", 1);
		byte[] r;
		int chipType = 0;
		int c;
		int f;
		int i;
		int toplam = -1;
		try {
			// sam-ba is started through cmd.exe so that its output can be redirected into log.txt.
			// Each run overwrites the log, and waitFor makes sure the log is complete before it is
			// read. cmd.exe drops the first and the last quote of the line; the quotes left keep each
			// path whole when it holds a space.
			String[] chipCheckCommand = {"cmd.exe","/c","\"\"" + sambaPath + "\\sam-ba.exe\" \\usb\\ARM0 r-ion_board \"" + workFolder + "\\files\\r-ion.tcl\" > \"" + workFolder + "\\files\\log.txt\"\""};
	        Process pr = Runtime.getRuntime().exec(chipCheckCommand);
			pr.waitFor();
			File log = new File(workFolder + "\\files\\log.txt");
			long logFileSize = log.length();
			// The buffer is six bytes longer than the log, so the extra bytes stay zero.
			r = new byte[(int)logFileSize + 6];
			FileInputStream logCheck = new FileInputStream(log);
			logCheck.read(r);
			//Finding the chip type character in the log after "at91"
			for(c = 0; c < (logFileSize + 6); c++) {
				// Each match of "at91" overwrites chipType with the byte nine positions later, so
				// the last match in the log wins; with no match it stays 0.
				if((r[c] == 'a') && (r[c+1] == 't') && (r[c+2] == '9') && (r[c+3] == '1'))
					chipType = r[c + 9];
			}
			logCheck.close();
			
			String[] s4 = {"cmd.exe","/c","\"\"" + sambaPath + "\\sam-ba.exe\" \\usb\\ARM0 AT91SAM3S4-EK \"" + workFolder + "\\files\\r-ion.tcl\" > \"" + workFolder + "\\files\\log.txt\"\""};
			String[] s8 = {"cmd.exe","/c","\"\"" + sambaPath + "\\sam-ba.exe\" \\usb\\ARM0 AT91SAM3S8-EK \"" + workFolder + "\\files\\r-ion.tcl\" > \"" + workFolder + "\\files\\log.txt\"\""};
			// A byte value of 52 selects the S4 board command; any other value, including 0 when
			// nothing matched, selects S8.
			if(chipType == 52)
				pr = Runtime.getRuntime().exec(s4);
			else
				pr = Runtime.getRuntime().exec(s8);
			pr.waitFor();
			logFileSize = log.length();
			r = new byte[(int)logFileSize + 6];
			logCheck = new FileInputStream(log);
			logCheck.read(r);
			//Summing the hexadecimal sizes written after each "Writing" entry in the log
			for(c = 0; c < (logFileSize + 6); c++) {
				if((r[c] == 'W') && (r[c+1] == 'r') && (r[c+2] == 'i') && (r[c+3] == 't') && (r[c+4] == 'i') && (r[c+5] == 'n') && (r[c+6] == 'g')) {
					// toplam starts at -1 and becomes 0 on the first "Writing" entry, so a log
					// without any such entry leaves -1, which never equals a file length and gives
					// false.
					if(toplam == -1) toplam = 0;
					StringBuilder m = new StringBuilder("0000");
					f = 0;
					// The four characters at offsets 11 to 14 after "Writing" are read as
					// hexadecimal, so "1A00" adds 6656 to toplam.
					for(i = c+11; i < c+15; i++) {
						m.setCharAt(f, (char)r[i]);
						f++;	
					}
					toplam += Integer.parseInt(m.toString(),16);
				}
			}
			logCheck.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// firmwareFile is a bare name resolved against the current directory, and a missing file
		// has length 0.
		File firmware = new File(firmwareFile);
		long firmwareFileSize = firmware.length();
		if(firmwareFileSize == toplam)
			return true;
		else
			return false;
	}

	/**
	 * A failure turns the display red; a success turns it green with black text and prints the
	 * version only for numbered releases, where versiyon is above 0.
	 */
	static void SHOW_RESULT(boolean result) {
        if(!result) {
        	disp.setBackground(Color.red);
			YAZ("PROGRAMLAMA BAŞARISIZ!!!", "FIRMWARE UPDATE FAILED!!!", 2);
		}
        else {
        	disp.setForeground(Color.black);
        	disp.setBackground(Color.green);
        	BAS("\r\n");
        	BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
        	YAZ("                  ...PROGRAMLAMA BAŞARILI...","             ...FIRMWARE UPDATE IS SUCCESSFUL...", 1);
        	BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
        	if(versiyon > 0){
        		BAS("                        VERSION : ");
        		printVersion(versiyon);
        		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
        	}
        }
	}

	static void programAgain() {
        BAS("\r\n");
    	waitForKey("Tekrar programlamak için herhangi bir tuşa basınız.", "Press any key to program again.");
    	// The display is cleared after the key press so the next round starts on an empty screen.
    	disp.setText("");
	}
}
