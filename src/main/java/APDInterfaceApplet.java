/*
 * Hosts a browser applet that reads merchant and terminal settings from its page parameters,
 * installs two DLLs from the applet's code base after checking each against a SHA-256 sum bundled
 * beside the class, loads the bridge library and then passes payment requests to native methods.
 * The lifecycle order matters: init reads parameters and installs and loads the libraries, start
 * sets the flag that APDIsReady reports, and stop ends the whole JVM. A caller gets a
 * ClientRequest from APDStartTransaction, which copies the applet-wide settings into it, fills in
 * the per-transaction fields and calls one of its process methods. Each process method sets the
 * tender and transaction type and hands the request to the native submitTransaction. Results come
 * back as AMSResponse objects, and any Throwable from the native call becomes a response whose
 * callStatus is "1".
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.UUID;

public class APDInterfaceApplet extends Applet
{
    
    /**
     * Set only by start and never cleared; it becomes true even if init failed, so it shows that
     * the applet was started, not that the libraries loaded.
     */
    private boolean applet_is_ready = false;
    
    /**
     * These tender and transaction codes are what the ClientRequest shortcut methods write into
     * TenderType and TransactionType before they submit.
     */
    public static String TENDER_TYPE_CC = "CC_RETAIL";
    public static String TENDER_TYPE_DEBIT_CARD = "DEBIT";                
    public static String TENDER_TYPE_WALLET = "WALLET";

    public static String TRANSACTION_TYPE_SALE = "SALE";
    public static String TRANSACTION_TYPE_CREDIT = "CREDIT";                // Refund
    public static String TRANSACTION_TYPE_AUTH = "AUTH";
    public static String TRANSACTION_TYPE_CAPTURE = "CAPTURE";
    public static String TRANSACTION_TYPE_VOID = "VOID";
    public static String TRANSACTION_TYPE_VOIDOFCREDIT = "VOIDOFCREDIT";
    public static String TRANSACTION_TYPE_SAVE = "SAVE";
    
    /**
     * Applet-wide configuration, filled by init from the page parameters and copied into every new
     * request by APDStartTransaction; until init has parsed a value, the field keeps the null, 0
     * or false shown here.
     */
    String TerminalLocationAddress = null;
    String TerminalLocationCity = null;
    String TerminalLocationState = null;
    String TerminalLocationZIP = null;
    String CardAcceptorName = null;
    String MerchantDescriptor = null;
    String MerchantUser = null;
    String MerchantPassword = null;
    String AMSURL = null;
    int AMSPort = 0;
    int AMSTimeout = 0;
    String TerminalNumber = null;
    String USBPortName = null;
    int PinpadDataEntryTimeout = 0;
    int PinpadPINEntryTimeout = 0;
    int PinpadSwipeCardTimeout = 0;
    boolean WriteToLog = false;


    // Native DLL methods: //////////////////////////////////////////////////////////////////////////////////////
    
    native int registerAssemblyHandler(String handler_dir_path, boolean log_native_messages);
    
    // Submits single transaction
    native AMSResponse submitTransaction( Object request );

    /**
     * APDPinPadReset treats a return of 0 as failure and any other value as success.
     */
    native int pinpadReset( String strCOMPort );
    
    
    // Create request object
    public ClientRequest APDStartTransaction()
    {
        // Because the setters below overwrite the request's own defaults, an applet value always
        // wins; for example, a pin pad timeout left at 0 because parsing stopped early replaces
        // the request default of 10 with 0.
        ClientRequest request = new ClientRequest();
        request.setTerminalLocationAddress( TerminalLocationAddress );
        request.setTerminalLocationCity( TerminalLocationCity );
        request.setTerminalLocationState( TerminalLocationState );
        request.setTerminalLocationZIP( TerminalLocationZIP );
        request.setCardAcceptorName( CardAcceptorName );
        request.setMerchantDescriptor( MerchantDescriptor );
        request.setMerchantUser( MerchantUser );
        request.setMerchantPassword( MerchantPassword );
        request.setAMSURL( AMSURL );
        request.setAMSPort( AMSPort );
        request.setAMSTimeout( AMSTimeout );
        request.setTerminalNumber( TerminalNumber );
        request.setUSBPortName( USBPortName );
        request.setPinpadDataEntryTimeout( PinpadDataEntryTimeout );
        request.setPinpadPINEntryTimeout( PinpadPINEntryTimeout );
        request.setPinpadSwipeCardTimeout( PinpadSwipeCardTimeout );
        request.setWriteToLog( WriteToLog );
        return request;
    }

    
    // Generates unique transaction id string
    public String generateClientId()
    {
        // A random version-4 UUID in its 36-character text form, meant for the caller to store
        // with setClientTransactionId.
        return UUID.randomUUID().toString();
    }
    
    
    // Applet is ready to use
    public boolean APDIsReady(){ return applet_is_ready; }
    
    
    /**
     * Resets the pin pad on the configured USB port and returns true only when the native call
     * returns non-zero without throwing.
     */
    public boolean APDPinPadReset()
    {
        if( WriteToLog ) System.out.println( "REQUEST: Reset(), COM port " + USBPortName );
        int response;
        try
        {
            // Catching Throwable also covers an UnsatisfiedLinkError raised when the bridge
            // library was never loaded, so the caller gets false instead of an error.
            response = pinpadReset( USBPortName );
            if( WriteToLog ) System.out.println( "RESPONSE: " + response );
        }
        catch( Throwable th )
        {
            System.err.println( "Exception from pinpadReset for " + USBPortName + ": " + th );
            return false;
        }
        return response != 0;
    }
    
    
    // APPLET STUFF: //////////////////////////////////////////////////////////////////////////////////////////
    
    public void init()
    {
        // showStatus is overridden below to print to standard output as well as to the applet's
        // status bar, so each progress message also reaches the console log.
        showStatus( "Initializing applet..." );
        URL code_base = getCodeBase();
        System.out.println( "Code base: " + code_base );
        String java_home = System.getProperty( "java.home" );
        System.out.println( "Java homedir: " + java_home );
        String user_home = System.getProperty( "user.home" );
        System.out.println( "User home: " + user_home );
        System.out.println( "Classloader: " + getClass().getClassLoader() );
        
        // Read applet parameters:
        try
        {
            // Goes through the overridden getParameter, which logs each name and value except
            // those whose name contains "password".
            TerminalLocationAddress = getParameter( "TerminalLocationAddress" );
            TerminalLocationCity = getParameter( "TerminalLocationCity" );
            TerminalLocationState = getParameter( "TerminalLocationState" );
            TerminalLocationZIP = getParameter( "TerminalLocationZIP" );
            CardAcceptorName = getParameter( "CardAcceptorName" );
            MerchantDescriptor = getParameter( "MerchantDescriptor" );
            MerchantUser = getParameter( "MerchantUser" );
            MerchantPassword = getParameter( "MerchantPassword" );
            AMSURL = getParameter( "AMSURL" );
            // Parameters are read in a fixed order inside one try, so the first failure stops the
            // rest; for example, a missing AMSPort makes Integer.parseInt(null) throw
            // NumberFormatException, and AMSTimeout through WriteToLog keep their defaults of 0,
            // null and false.
            AMSPort = Integer.parseInt( getParameter( "AMSPort" ) );
            AMSTimeout = Integer.parseInt( getParameter( "AMSTimeout" ) );
            TerminalNumber = getParameter( "TerminalNumber" );
            USBPortName = getParameter( "USBPortName" );
            PinpadDataEntryTimeout = Integer.parseInt( getParameter( "PinpadDataEntryTimeout" ) );
            PinpadPINEntryTimeout = Integer.parseInt( getParameter( "PinpadPINEntryTimeout" ) );
            PinpadSwipeCardTimeout = Integer.parseInt( getParameter( "PinpadSwipeCardTimeout" ) );
            // A missing WriteToLog parameter gives null here, and calling equalsIgnoreCase on it
            // throws NullPointerException; only the value "yes", in any letter case, turns logging
            // on.
            WriteToLog = getParameter( "WriteToLog" ).equalsIgnoreCase( "yes" );
        }
        catch( Exception e )
        {
            // Parsing errors are only printed, and init goes on to install the libraries with
            // whatever values were read.
            System.err.println("Exception parsing params: " + e.getMessage());
        }
        
        // Copy dll and .NET assemblies to target dir:
        try
        {
            String dll_file = "JNIDotNetBridge.dll";
            // The install folder is .activenet under the user's home directory, built with
            // backslash separators; the same folder is later given to registerAssemblyHandler.
            String bridge_dll = user_home + "\\.activenet\\" + dll_file;
            File dll_target = new File( bridge_dll );
            // The bridge DLL is installed first because the System.load below needs it on disk;
            // the second DLL goes into the same folder but is not loaded here.
            installFile( code_base, dll_file, dll_target );
            
            dll_file = "ActivePaymentDevice.dll";
            dll_target = new File( user_home + "\\.activenet\\" + dll_file );
            installFile( code_base, dll_file, dll_target );
            
            // Load dll: 
            try
            {
                // The catch below handles only Exception, while a failed load throws
                // UnsatisfiedLinkError, an Error; that error reaches the outer Throwable catch, so
                // registration and the success status are skipped.
                System.load( bridge_dll );
                System.out.println( bridge_dll + " loaded" );
            }
            catch( Exception e )
            {
            }
            
            // Register .NET assembly handler:
            registerAssemblyHandler( user_home + "\\.activenet\\", WriteToLog );
            // This line and the success status run only if registerAssemblyHandler returned
            // without throwing; its int result is not checked.
            System.out.println( "Assembly handler location registered: " + user_home + "\\.activenet\\" );
            
            showStatus( "Initialization Successful" );
        }
        catch(Throwable th)
        {
            // Any Throwable from installing, loading or registering ends init here with a printed
            // message, and the applet stays in the state reached so far.
            System.err.println("Init error: " + th);
        }
    }
    
    
    // Install file from the code base, once its SHA-256 matches the <file>.sha256 beside this class
    private boolean installFile( URL code_base, String source_file_name, File dest_file )
    {
        try
        {
            // The file name is resolved against the code base URL, so it is fetched from the
            // folder the applet was loaded from.
            URL source_url = new URL( code_base, source_file_name );
            showStatus( "Installing " + source_url.toString() + " to " + dest_file.getCanonicalPath() + "..." );
            dest_file.getParentFile().mkdirs();
            URLConnection connection = source_url.openConnection();
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            // Download goes to a ".part" file next to the target, so the target is replaced only
            // after the checksum has matched.
            File part_file = new File( dest_file.getPath() + ".part" );
            // Every byte read through the DigestInputStream also updates the digest, so the hash
            // is computed during the copy and the file is never read a second time.
            try( InputStream  is = new DigestInputStream( connection.getInputStream(), digest );
                 FileOutputStream fos = new FileOutputStream( part_file ) )
            {
                byte[] buff  = new byte[8192];
                BufferedInputStream  in  = new BufferedInputStream( is, buff.length );
                BufferedOutputStream out = new BufferedOutputStream( fos, buff.length );
                int i;
                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                while( (i = in.read(buff,0,buff.length)) != -1 )
                    out.write(buff,0,i);
                // Closing the buffered output stream flushes its last chunk into the file; without
                // it, up to 8192 buffered bytes could be missing when the file is hashed against
                // and moved.
                in.close();
                out.close();
            }
            // The expected sum is the first token of a classpath resource named after the file
            // plus ".sha256"; if that resource is missing, constructing the Scanner throws, and if
            // it is empty, next() throws, and either way the method returns false.
            try( Scanner sum = new Scanner( getClass().getResourceAsStream( source_file_name + ".sha256" ) ) )
            {
                // "%064x" left-pads the unsigned digest to 64 hex digits; a digest whose first
                // byte is 0x00 would otherwise print only 62 digits and fail to match.
                // equalsIgnoreCase also accepts sums written in upper case.
                if( !String.format( "%064x", new BigInteger( 1, digest.digest() ) ).equalsIgnoreCase( sum.next() ) )
                {
                    part_file.delete();
                    throw new IOException( "SHA-256 of " + source_url + " does not match" );
                }
            }
            // REPLACE_EXISTING lets a verified download overwrite a copy installed earlier.
            Files.move( part_file.toPath(), dest_file.toPath(), StandardCopyOption.REPLACE_EXISTING );
            System.out.println( source_file_name + " succesfully installed" );
        }
        catch( Exception e )
        {
            // Every failure, whether network, digest, checksum mismatch or move, ends here; it is
            // reported through showStatus and the method returns false instead of throwing.
            showStatus( "Exception installing file: " + e );
            return false;
        }
        return true;
    }
    
    
    public String getParameter( String name )
    {
        // Every parameter lookup in init comes through this override, so this is where parameter
        // logging happens; a missing parameter is logged as null.
        String value = super.getParameter( name );
        // The test lower-cases the name, so any name containing "password" in any letter case is
        // never printed.
        if( name.toLowerCase().indexOf( "password" ) < 0 )
            System.out.println( "Param: " + name + "=" + value );
        return value;
    }
    
    
    /**
     * Stopping the applet calls System.exit, which ends the whole JVM and every applet running in
     * it, not only this one.
     */
    public void stop(){ System.err.println( "stop ()" ); System.exit(0); }

    
    /**
     * Sets the readiness flag that APDIsReady returns, whether or not init succeeded.
     */
    public void start(){ applet_is_ready = true; System.err.println( "start ()" ); }


    /**
     * Prints each status message to standard output before passing it to the applet's status
     * display.
     */
    public void showStatus( String status ){ System.out.println( status ); super.showStatus( status ); }


    

    // REQUEST:
    public class ClientRequest
    {
        // Transaction type: SALE,CREDIT,VOID etc.
        private String TransactionType = null;
        
        // Tender type: WALLET, CC_RETAIL or DEBIT
        private String TenderType = null;

        // Payment service URL
        private String AMSURL = "";
        
        // Port number
        private int AMSPort = 0;
        
        // Payment service timeout
        private int AMSTimeout = 0;
        
        // Card Acceptor or Merchant Name
        private String CardAcceptorName = "";
        
        // Address of the terminal location
        private String TerminalLocationAddress = "";
        
        // Terminal Location City
        private String TerminalLocationCity = "";
        
        // Terminal Location State Province or Region
        private String TerminalLocationState = "";
        
        // Terminal Location Zip
        private String TerminalLocationZIP = "";
        
        // Merchant descriptor
        private String MerchantDescriptor = "";
        
        // Merchant user account
        private String MerchantUser = null;
        
        // Merchant password
        private String MerchantPassword = null;
        
        // Terminal number
        private String TerminalNumber = "";
        
        // Pinpad port name
        private String USBPortName = "";
        
        // Manual Key Entry
        private boolean ManualEntry = false;
        
        // Id that is generated by client machine
        private String ClientTransactionID = "";
        
        // CC Address
        private String CCAddress = "";
        
        // Zip
        private String CCZIP = "";
        
        // Order amount
        private String OrderAmount = "0";
        
        // Order Descriptor
        private String OrderDescriptor = "";
        
        // Order identification
        private String OrderID = "";

        // Client Retention Date
        private String RetentionDate = "";
        
        // Client Wallet AccID: Wallet ID to complete transaction
        private String AccountID = "";
        
        // Client Reference ID
        private String ReferenceID = "";
        
        // Default 10
        private int PinpadDataEntryTimeout = 10;
        
        // Default 10
        private int PinpadPINEntryTimeout = 10;
        
        // Default 10
        private int PinpadSwipeCardTimeout = 10;
        
        // Log writing Client Setting: Yes or No
        private boolean WriteToLog = false;

        
        // Shortcut method: submit payment: CC or DEBIT
        public AMSResponse processAPDPayment( boolean isDebitCard )
        {
            // Each shortcut method overwrites TenderType and TransactionType before submitting, so
            // on a reused request these two fields always hold the values of the last call.
            setTenderType( isDebitCard ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC );
            setTransactionType( TRANSACTION_TYPE_SALE );
            return doSubmitTransaction();
        }

        
        // Shortcut method: submit AUTH
        public AMSResponse processAPDAuth()
        {
            setTenderType( TENDER_TYPE_CC );
            setTransactionType( TRANSACTION_TYPE_AUTH );
            return doSubmitTransaction();
        }
        
        
        // Shortcut method: submit CAPTURE
        public AMSResponse processAPDCapture()
        {
            setTenderType( TENDER_TYPE_CC );
            setTransactionType( TRANSACTION_TYPE_CAPTURE );
            return doSubmitTransaction();
        }
        
        
        // Shortcut method: submit REFUND: CC or DEBIT
        public AMSResponse processAPDRefund( boolean isDebitCard )
        {
            setTenderType( isDebitCard ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC );
            setTransactionType( TRANSACTION_TYPE_CREDIT );
            return doSubmitTransaction();
        }
        
        
        // Shortcut method: submit VOID: CC or DEBIT
        public AMSResponse processAPDVoid( boolean isDebitCard )
        {
            setTenderType( isDebitCard ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC );
            setTransactionType( TRANSACTION_TYPE_VOID );
            return doSubmitTransaction();
        }
        
        
        // Shortcut method: submit VOID OF CREDIT 
        public AMSResponse processAPDVoidOfCredit()
        {
            // Void of credit is always sent with the debit tender type, whatever card was used.
            setTenderType( TENDER_TYPE_DEBIT_CARD );
            
            setTransactionType( TRANSACTION_TYPE_VOIDOFCREDIT );
            return doSubmitTransaction();
        }
        
        
        // Shortcut method: save wallet 
        public AMSResponse processAPDWalletSave()
        {
            // Wallet save uses the WALLET tender type; the wallet to use is read from AccountID,
            // which the caller sets beforehand.
            setTenderType( TENDER_TYPE_WALLET );
            
            setTransactionType( TRANSACTION_TYPE_SAVE );
            return doSubmitTransaction();
        }
        
        
        // Submits this request through the native bridge; on failure returns a response with callStatus "1"
        private AMSResponse doSubmitTransaction()
        {
            // Logs the request through toString, which never includes the merchant password.
            if( WriteToLog )
                System.out.println( "REQUEST: " + this.toString() );
            
            AMSResponse response = null;
            try
            {
                // Calls the outer applet's native method with this request; because ClientRequest
                // is an inner class, every request is tied to the applet instance that created it.
                response = submitTransaction( this );
                // If the native call returns null while logging is on, response.toString() throws
                // NullPointerException, and the catch below replaces the null with a failure
                // response; with logging off, the null is returned to the caller.
                if( WriteToLog )
                    System.out.println( "RESPONSE: " + response.toString() );
            }
            catch( Throwable th )
            {
                System.err.println( "Exception from submitTransaction: " + th );
                // On failure the caller gets a fresh response with every field null except
                // callStatus "1", so getUserErrorMessage returns null for it and callers have to
                // check getCallStatus.
                response = new AMSResponse();
                response.setCallStatus( "1" );
            }
            return response;
        }

        
        
        
        //  standard getters and setters:   ///////////////////////////////////////////
        
        public String getTransactionType() { return TransactionType; }
        public void setTransactionType( String TransactionType ) { this.TransactionType = TransactionType; }
        public String getTenderType() { return TenderType; }
        public void setTenderType( String TenderType ) { this.TenderType = TenderType; }
        public String getAMSURL() { return AMSURL; }
        public void setAMSURL( String AMSURL ) { this.AMSURL = AMSURL; }
        public int getAMSPort() { return AMSPort; }
        public void setAMSPort( int AMSPort ) { this.AMSPort = AMSPort; }
        public int getAMSTimeout() { return AMSTimeout; }
        public void setAMSTimeout( int AMSTimeout ) { this.AMSTimeout = AMSTimeout; }
        public String getCardAcceptorName() { return CardAcceptorName; }
        public void setCardAcceptorName( String CardAcceptorName ) { this.CardAcceptorName = CardAcceptorName; }
        public String getTerminalLocationAddress() { return TerminalLocationAddress; }
        public void setTerminalLocationAddress( String TerminalLocationAddress ) { this.TerminalLocationAddress = TerminalLocationAddress; }
        public String getTerminalLocationCity() { return TerminalLocationCity; }
        public void setTerminalLocationCity( String TerminalLocationCity ) { this.TerminalLocationCity = TerminalLocationCity; }
        public String getTerminalLocationState() { return TerminalLocationState; }
        public void setTerminalLocationState( String TerminalLocationState ) { this.TerminalLocationState = TerminalLocationState; }
        public String getTerminalLocationZIP() { return TerminalLocationZIP; }
        public void setTerminalLocationZIP( String TerminalLocationZIP ) { this.TerminalLocationZIP = TerminalLocationZIP; }
        public String getMerchantDescriptor() { return MerchantDescriptor; }
        public void setMerchantDescriptor( String MerchantDescriptor ) { this.MerchantDescriptor = MerchantDescriptor; }
        public String getMerchantUser() { return MerchantUser; }
        public void setMerchantUser( String MerchantUser ) { this.MerchantUser = MerchantUser; }
        public String getMerchantPassword() { return MerchantPassword; }
        public void setMerchantPassword( String MerchantPassword ) { this.MerchantPassword = MerchantPassword; }
        public String getTerminalNumber() { return TerminalNumber; }
        public void setTerminalNumber( String TerminalNumber ) { this.TerminalNumber = TerminalNumber; }
        public String getUSBPortName() { return USBPortName; }
        public void setUSBPortName( String USBPortName ) { this.USBPortName = USBPortName; }
        public String getClientTransactionId() { return ClientTransactionID; }
        public void setClientTransactionId( String ClientTransactionID ) { this.ClientTransactionID = ClientTransactionID; }
        public String getCCAddress() { return CCAddress; }
        public void setCCAddress( String CCAddress ) { this.CCAddress = CCAddress; }
        public String getCCZip() { return CCZIP; }
        public void setCCZip( String CCZIP ) { this.CCZIP = CCZIP; }
        public String getOrderAmount() { return OrderAmount; }
        public void setOrderAmount( String OrderAmount ) { this.OrderAmount = OrderAmount; }
        public String getOrderDescriptor() { return OrderDescriptor; }
        public void setOrderDescriptor( String OrderDescriptor ) { this.OrderDescriptor = OrderDescriptor; }
        public String getOrderID() { return OrderID; }
        public void setOrderID( String OrderID ) { this.OrderID = OrderID; }
        public int getPinpadDataEntryTimeout() { return PinpadDataEntryTimeout; }
        public void setPinpadDataEntryTimeout( int PinpadDataEntryTimeout ) { this.PinpadDataEntryTimeout = PinpadDataEntryTimeout; }
        public int getPinpadPINEntryTimeout() { return PinpadPINEntryTimeout; }
        public void setPinpadPINEntryTimeout( int PinpadPINEntryTimeout ) { this.PinpadPINEntryTimeout = PinpadPINEntryTimeout; }
        public int getPinpadSwipeCardTimeout() { return PinpadSwipeCardTimeout; }
        public void setPinpadSwipeCardTimeout( int PinpadSwipeCardTimeout ) { this.PinpadSwipeCardTimeout = PinpadSwipeCardTimeout; }
        public boolean isWriteToLog() { return WriteToLog; }
        public void setWriteToLog( boolean WriteToLog ) { this.WriteToLog = WriteToLog; }

        public boolean isManualEntry() { return ManualEntry; }
        public void setManualEntry( boolean ManualEntry ) { this.ManualEntry = ManualEntry; }

        public String getRetentionDate() { return RetentionDate; }
        public void setRetentionDate( String RetentionDate ){ this.RetentionDate = RetentionDate; }

        public String getAccountID() { return AccountID; }
        public void setAccountID( String AccountID ) { this.AccountID = AccountID; }

        public String getReferenceID() { return ReferenceID; }
        public void setReferenceID( String ReferenceID ) { this.ReferenceID = ReferenceID; }

        
        @Override
        public String toString()
        {
            // Builds a one-line log summary; it leaves out the merchant password, location fields,
            // port, timeouts and terminal number.
            StringBuilder result = new StringBuilder();
            result.append( "TransactionType:" ).append( TransactionType );
            result.append( ", TenderType:" ).append( TenderType );
            result.append( ", ClientTransactionID:" ).append( ClientTransactionID );
            result.append( ", OrderAmount:" ).append( OrderAmount );
            result.append( ", OrderDescriptor:" ).append( OrderDescriptor );
            result.append( ", OrderID:" ).append( OrderID );
            result.append( ", CCAddress:" ).append( CCAddress );
            result.append( ", CCZIP:" ).append( CCZIP );
            result.append( ", ManualEntry:" ).append( ManualEntry );
            result.append( ", MerchantUser:" ).append( MerchantUser );
            result.append( ", AMSURL:" ).append( AMSURL );
            
            // ReferenceID and AccountID are appended only when they are non-null and non-empty;
            // AccountID is printed under the label WalletID.
            if( ReferenceID != null && !ReferenceID.isEmpty() )
                result.append( ", ReferenceID:" ).append( ReferenceID );
            if( AccountID != null && !AccountID.isEmpty() )
                result.append( ", WalletID:" ).append( AccountID );
            
            return result.toString();
        }
        
    }
    
    
    
    // RESPONSE:
    public class AMSResponse
    {
        
        // Result of the transaction processing
        private String CCGResultCode = null;
        
        // Description of the CCGResultCode
        private String CCGResponseMessage = null;
        
        // Detailed error message
        private String CCGErrorMessage = null;
        
        // Credit card authorization Number (auth number) associated with completed payment transaction
        private String CCGAUTHCode = null;
        
        // AVS address result
        private String CCGAVSAddress = null;
        
        // AVS ZIP result
        private String CCGAVSZIP = null;
        
        // Card security code result
        private String CCGCSC = null;
        
        // Detailed message from APD related to the result of the transaction
        private String TransactionMessage = null;
        
        // Result of the transaction processing as reported by APD ( "0" = Success )
        private String TransactionResultCode = null;
        
        // Transaction ID generated by AMS
        private String AMSTransactionID = null;
        
        // Represents the type of card (e.g. Visa, Master Card, AMEX)
        private String CardType = null;
        
        // Last 4 digits of credit card number 
        private String LastFourDigits = null;
        
        // Wallet account ID
        private String AccountID = null;
        
        // Merchant receipt
        private String MerchantCTR = null;
        
        // Cardholder receipt
        private String CustomerCTR = null;
        
        // Status of call to AMS: null by default, "1" if the native call failed
        private String callStatus = null;
        
        // "Normal" error message to show user:
        public String getUserErrorMessage()
        {
            // Picks the message in order of preference: a non-empty TransactionMessage is returned
            // as is; otherwise a result code that is null or "0" gives null, an empty code gives
            // the fixed no-response text, and any other code is shown after the fixed result-code
            // prefix, so "5" ends with ": 5".
            String msg = null;
            if( TransactionMessage != null && !TransactionMessage.isEmpty() ){ msg = TransactionMessage; }
            else
            {
                if( TransactionResultCode != null && !TransactionResultCode.equals( "0" ) )
                {
                    if( TransactionResultCode.isEmpty() ){ msg = "ACTIVE Payment Device: No response"; }
                    else{ msg = "ACTIVE Payment Device result code: " + TransactionResultCode; }
                }
            }
            return msg;
        }
        
        public String getCCGResultCode() { return CCGResultCode; }
        public void setCCGResultCode( String CCGResultCode ) { this.CCGResultCode = CCGResultCode; }
        public String getCCGResponseMessage() { return CCGResponseMessage; }
        public void setCCGResponseMessage( String CCGResponseMessage ) { this.CCGResponseMessage = CCGResponseMessage; }
        public String getCCGErrorMessage() { return CCGErrorMessage; }
        public void setCCGErrorMessage( String CCGErrorMessage ) { this.CCGErrorMessage = CCGErrorMessage; }
        public String getCCGAUTHCode() { return CCGAUTHCode; }
        public void setCCGAUTHCode( String CCGAUTHCode ) { this.CCGAUTHCode = CCGAUTHCode; }
        public String getCCGAVSAddress() { return CCGAVSAddress; }
        public void setCCGAVSAddress( String CCGAVSAddress ) { this.CCGAVSAddress = CCGAVSAddress; }
        public String getCCGAVSZIP() { return CCGAVSZIP; }
        public void setCCGAVSZIP( String CCGAVSZIP ) { this.CCGAVSZIP = CCGAVSZIP; }
        public String getCCGCSC() { return CCGCSC; }
        public void setCCGCSC( String CCGCSC ) { this.CCGCSC = CCGCSC; }
        public String getTransactionMessage() { return TransactionMessage; }
        public void setTransactionMessage( String TransactionMessage ) { this.TransactionMessage = TransactionMessage; }
        public String getTransactionResultCode() { return TransactionResultCode; }
        public void setTransactionResultCode( String TransactionResultCode ) { this.TransactionResultCode = TransactionResultCode; }
        public String getAMSTransactionID() { return AMSTransactionID; }
        public void setAMSTransactionID( String AMSTransactionID ) { this.AMSTransactionID = AMSTransactionID; }
        public String getCardType() { return CardType; }
        public void setCardType( String CardType ) { this.CardType = CardType; }
        public String getLastFourDigits() { return LastFourDigits; }
        public void setLastFourDigits( String LastFourDigits ) { this.LastFourDigits = LastFourDigits; }
        public String getAccountID() { return AccountID; }
        public void setAccountID( String AccountID ) { this.AccountID = AccountID; }
        public String getMerchantCTR() { return MerchantCTR; }
        public void setMerchantCTR( String MerchantCTR ) { this.MerchantCTR = MerchantCTR; }
        public String getCustomerCTR() { return CustomerCTR; }
        public void setCustomerCTR( String CustomerCTR ) { this.CustomerCTR = CustomerCTR; }
        
        /**
         * In the shown code, callStatus is set only by doSubmitTransaction, to "1", when the
         * native call throws.
         */
        public String getCallStatus() { return callStatus; }
        public void setCallStatus( String callStatus ) { this.callStatus = callStatus; }
        
        
        @Override
        public String toString()
        {
            // Builds a log summary; MerchantCTR and callStatus are not included.
            StringBuilder result = new StringBuilder();
            result.append( "TransactionMessage:" ).append( TransactionMessage );
            result.append( ", TransactionResultCode:" ).append( TransactionResultCode );
            result.append( ", AMSTransactionID:" ).append( AMSTransactionID );
            result.append( ", CardType:" ).append( CardType );
            // LastFourDigits is printed under the label MaskedNumber, and the next line prints
            // AccountID as WalletID.
            result.append( ", MaskedNumber:" ).append( LastFourDigits );
            result.append( ", WalletID:" ).append( AccountID );
            result.append( ", CCGResultCode:" ).append( CCGResultCode );
            result.append( ", CCGResponseMessage:" ).append( CCGResponseMessage );
            result.append( ", CCGErrorMessage:" ).append( CCGErrorMessage );
            result.append( ", CCGAUTHCode:" ).append( CCGAUTHCode );
            result.append( ", CCGAVSAddress:" ).append( CCGAVSAddress );
            result.append( ", CCGAVSZIP:" ).append( CCGAVSZIP );
            result.append( ", CCGCSC:" ).append( CCGCSC );
            // The customer receipt starts on a new line so that receipt text with several lines is
            // not joined to the one-line summary.
            result.append( "\nCustomerCTR:" ).append( CustomerCTR );
            
            return result.toString();
        }
        
    }
    
}
