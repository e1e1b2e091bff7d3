/*
 * Runs the applet's page-facing calls as JUnit tests against one applet that the example host
 * starts once for the whole class. The applet, its parameters and its code base are static and
 * shared by every test, and so is the pinpad file that presentCard writes. JUnit fixes no order
 * for the tests, so each test that needs a card presents its own before calling. Requests are
 * built through the same start-transaction, client id and setter path a page would use, and
 * approved checks the three fields that mark success.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

// The applet's jobs, started by the example host as the Java Plug-in does and called as the page does,
// against the stand-ins of stubs/
public class APDInterfaceAppletTest
{
    /**
     * Loaded from the same properties file the example host reads, so USBPortName here is also the
     * pinpad path the applet polls.
     */
    private static final Properties params = new Properties();
    private static URL code_base;
    /**
     * Started once in startApplet; tests that need a fresh init() build their own instance instead
     * of touching this one.
     */
    private static APDInterfaceApplet applet;

    @BeforeClass
    public static void startApplet() throws Exception
    {
        try( Reader reader = new FileReader( "example/applet.properties" ) ){ params.load( reader ); }
        code_base = new File( "target/codebase" ).toURI().toURL();
        // start() calls setStub, init() and start() in that order, so the applet can read its
        // parameters before it is used.
        applet = AppletHost.start( params, code_base );
    }


    // Presents a card at the stand-in pinpad; null detaches the pinpad
    private static void presentCard( String card ) throws Exception
    {
        File pinpad = new File( params.getProperty( "USBPortName" ) );
        // Deleting the file detaches the pinpad, while writing an empty string leaves it attached
        // with no card number, as the reset test relies on.
        if( card == null ) pinpad.delete();
        else Files.write( pinpad.toPath(), card.getBytes() );
    }


    // A request as the page makes it
    private static APDInterfaceApplet.ClientRequest request( String amount, String reference )
    {
        APDInterfaceApplet.ClientRequest request = applet.APDStartTransaction();
        request.setClientTransactionId( applet.generateClientId() );
        request.setOrderAmount( amount );
        request.setReferenceID( reference );
        return request;
    }


    /**
     * Success here means three things together: no user error message, result code "0", and no
     * CallStatus, which is only set when a call fails before the transaction runs.
     */
    private static APDInterfaceApplet.AMSResponse approved( APDInterfaceApplet.AMSResponse response )
    {
        assertNull( response.getUserErrorMessage() );
        assertEquals( "0", response.getTransactionResultCode() );
        assertNull( response.getCallStatus() );
        return response;
    }


    @Test
    public void initInstallsTheNativeFilesAndStartMakesItReady()
    {
        // The install folder is derived from user.home, which the host's command line points at a
        // folder under target.
        String dir = System.getProperty( "user.home" ) + "\\.activenet\\";
        new File( dir + "JNIDotNetBridge.dll" ).delete();
        new File( dir + "ActivePaymentDevice.dll" ).delete();
        APDInterfaceApplet started = new APDInterfaceApplet();
        started.setStub( new AppletHost( params, code_base ) );
        // Until start() runs, the files are installed but the applet still reports not ready.
        started.init();
        assertTrue( new File( dir + "JNIDotNetBridge.dll" ).isFile() );
        assertTrue( new File( dir + "ActivePaymentDevice.dll" ).isFile() );
        assertFalse( started.APDIsReady() );
        started.start();
        assertTrue( started.APDIsReady() );
    }


    @Test
    public void startTransactionCarriesTheParameters() throws Exception
    {
        APDInterfaceApplet.ClientRequest request = applet.APDStartTransaction();
        // The getter for WriteToLog is isWriteToLog, not getWriteToLog, so the loop skips that
        // name and it is checked on its own below.
        for( String name : params.stringPropertyNames() )
            if( !name.equals( "WriteToLog" ) )
                assertEquals( name, params.getProperty( name ), String.valueOf( request.getClass().getMethod( "get" + name ).invoke( request ) ) );
        assertTrue( request.isWriteToLog() );
    }


    @Test
    public void generateClientIdGivesANewUuid()
    {
        String id = applet.generateClientId();
        // Parsing and printing back must give the same text, so the id has to be a UUID in
        // canonical lowercase form.
        assertEquals( id, UUID.fromString( id ).toString() );
        assertNotEquals( id, applet.generateClientId() );
    }


    @Test
    public void pinpadResetTellsWhetherThePinpadIsAttached() throws Exception
    {
        presentCard( "" );
        assertTrue( applet.APDPinPadReset() );
        presentCard( null );
        assertFalse( applet.APDPinPadReset() );
    }


    @Test
    public void saleByCreditAndByDebitCard() throws Exception
    {
        presentCard( "4111111111111111" );
        APDInterfaceApplet.AMSResponse credit = approved( request( "12.50", "" ).processAPDPayment( false ) );
        assertEquals( "Visa", credit.getCardType() );
        assertEquals( "1111", credit.getLastFourDigits() );
        assertTrue( credit.getCustomerCTR().contains( "SALE CC_RETAIL" ) );
        presentCard( "5500000000000004" );
        APDInterfaceApplet.AMSResponse debit = approved( request( "7.25", "" ).processAPDPayment( true ) );
        assertEquals( "MasterCard", debit.getCardType() );
        assertTrue( debit.getMerchantCTR().contains( "SALE DEBIT" ) );
    }


    @Test
    public void authThenItsCapture() throws Exception
    {
        presentCard( "4111111111111111" );
        // The auth's AMSTransactionID becomes the capture's ReferenceID, which is how a capture
        // names the auth it completes.
        String auth = approved( request( "20.00", "" ).processAPDAuth() ).getAMSTransactionID();
        assertTrue( approved( request( "20.00", auth ).processAPDCapture() ).getCustomerCTR().contains( "CAPTURE CC_RETAIL" ) );
    }


    @Test
    public void refund() throws Exception
    {
        presentCard( "6011000990139424" );
        APDInterfaceApplet.AMSResponse refund = approved( request( "3.00", "" ).processAPDRefund( false ) );
        assertTrue( refund.getCustomerCTR().contains( "CREDIT CC_RETAIL" ) );
    }


    @Test
    public void voidOfASale() throws Exception
    {
        presentCard( "4111111111111111" );
        String sale = approved( request( "9.99", "" ).processAPDPayment( false ) ).getAMSTransactionID();
        // A void carries amount "0" and takes the sale it cancels from the reference, not from the
        // amount.
        assertTrue( approved( request( "0", sale ).processAPDVoid( false ) ).getCustomerCTR().contains( "VOID CC_RETAIL" ) );
    }


    @Test
    public void voidOfARefund() throws Exception
    {
        presentCard( "4111111111111111" );
        String refund = approved( request( "4.00", "" ).processAPDRefund( true ) ).getAMSTransactionID();
        assertTrue( approved( request( "0", refund ).processAPDVoidOfCredit() ).getCustomerCTR().contains( "VOIDOFCREDIT DEBIT" ) );
    }


    @Test
    public void walletSaveThenASaleOnThatWallet() throws Exception
    {
        presentCard( "378282246310005" );
        String account = approved( request( "0", "" ).processAPDWalletSave() ).getAccountID();
        assertNotNull( account );
        // The pinpad is detached before the sale, so the card type and last four digits can only
        // come from the saved AccountID.
        presentCard( null );
        APDInterfaceApplet.ClientRequest sale = request( "15.00", "" );
        sale.setAccountID( account );
        APDInterfaceApplet.AMSResponse response = approved( sale.processAPDPayment( false ) );
        assertEquals( "AMEX", response.getCardType() );
        assertEquals( "0005", response.getLastFourDigits() );
        assertEquals( account, response.getAccountID() );
    }


    @Test
    public void declinedRequestShowsItsReason() throws Exception
    {
        presentCard( null );
        // With no pinpad the payment is declined but still runs, so CallStatus stays null and the
        // reason is in TransactionMessage.
        APDInterfaceApplet.AMSResponse response = request( "10.00", "" ).processAPDPayment( false );
        assertNotEquals( "0", response.getTransactionResultCode() );
        assertNotNull( response.getTransactionMessage() );
        assertEquals( response.getTransactionMessage(), response.getUserErrorMessage() );
        assertNull( response.getCallStatus() );
    }


    @Test
    public void userErrorMessageWithoutATransactionMessage()
    {
        // AMSResponse is an inner class, so it needs the applet as its enclosing instance.
        APDInterfaceApplet.AMSResponse response = applet.new AMSResponse();
        assertNull( response.getUserErrorMessage() );
        response.setTransactionMessage( "" );
        response.setTransactionResultCode( "0" );
        assertNull( response.getUserErrorMessage() );
        // With an empty message, an empty result code gives "No response", while a code such as
        // "5" is shown as the code itself.
        response.setTransactionResultCode( "" );
        assertTrue( response.getUserErrorMessage().endsWith( ": No response" ) );
        response.setTransactionResultCode( "5" );
        assertTrue( response.getUserErrorMessage().endsWith( " result code: 5" ) );
    }
}
