// Example host: does the Java Plug-in's and the page's part for APDInterfaceApplet. Not a browser.
// It hands the applet its <param>s and code base, calls init() and start(), makes one call a line
// of standard input as the page's script would, and calls stop() at the end of the input.
//
//   java -Duser.home=$PWD/target/home -cp target/classes example/AppletHost.java example/applet.properties target/codebase/
//
// A line is APDIsReady, APDPinPadReset, or a request shortcut with its argument and fields, such as
//   processAPDPayment false OrderAmount=12.50 OrderID=1001
//   processAPDCapture ReferenceID=T000002

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings( "removal" )
public class AppletHost implements AppletStub, AppletContext
{
    private final Properties params;
    private final URL code_base;

    AppletHost( Properties params, URL code_base )
    {
        this.params = params;
        this.code_base = code_base;
    }


    public static void main( String[] args ) throws Exception
    {
        Properties params = new Properties();
        try( Reader reader = new FileReader( args[0] ) ){ params.load( reader ); }
        APDInterfaceApplet applet = start( params, new File( args[1] ).toURI().toURL() );

        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while( (line = in.readLine()) != null )
        {
            if( line.trim().isEmpty() ) continue;
            try
            {
                System.out.println( call( applet, line.trim().split( "\\s+" ) ) );
            }
            catch( Exception e )
            {
                System.out.println( "Cannot call " + line + ": " + e );
            }
        }
        // Leaving the page:
        applet.stop();
    }


    // As the Java Plug-in does: stub and context, then init() and start()
    static APDInterfaceApplet start( Properties params, URL code_base )
    {
        APDInterfaceApplet applet = new APDInterfaceApplet();
        applet.setStub( new AppletHost( params, code_base ) );
        applet.init();
        applet.start();
        return applet;
    }


    // As the page's script does: one call to the applet
    static String call( APDInterfaceApplet applet, String[] words ) throws Exception
    {
        if( words[0].equals( "APDIsReady" ) ) return "APDIsReady: " + applet.APDIsReady();
        if( words[0].equals( "APDPinPadReset" ) ) return "APDPinPadReset: " + applet.APDPinPadReset();

        APDInterfaceApplet.ClientRequest request = applet.APDStartTransaction();
        request.setClientTransactionId( applet.generateClientId() );
        int i = 1;
        String is_debit_card = words.length > 1 && !words[1].contains( "=" ) ? words[i++] : null;
        for( ; i < words.length; i++ )
        {
            String[] field = words[i].split( "=", 2 );
            request.getClass().getMethod( "set" + field[0], String.class ).invoke( request, field[1] );
        }
        APDInterfaceApplet.AMSResponse response = (APDInterfaceApplet.AMSResponse)( is_debit_card == null
            ? request.getClass().getMethod( words[0] ).invoke( request )
            : request.getClass().getMethod( words[0], boolean.class ).invoke( request, Boolean.parseBoolean( is_debit_card ) ) );
        return response + "\nUserErrorMessage: " + response.getUserErrorMessage() + "\nCallStatus: " + response.getCallStatus();
    }


    // AppletStub:
    public boolean isActive(){ return true; }
    public URL getDocumentBase(){ return code_base; }
    public URL getCodeBase(){ return code_base; }
    public String getParameter( String name ){ return params.getProperty( name ); }
    public AppletContext getAppletContext(){ return this; }
    public void appletResize( int width, int height ){ }

    // AppletContext: the applet prints its status lines itself; the rest is not hosted here
    public void showStatus( String status ){ }
    public AudioClip getAudioClip( URL url ){ return null; }
    public Image getImage( URL url ){ return null; }
    public Applet getApplet( String name ){ return null; }
    public Enumeration<Applet> getApplets(){ return Collections.emptyEnumeration(); }
    public void showDocument( URL url ){ }
    public void showDocument( URL url, String target ){ }
    public void setStream( String key, InputStream stream ){ }
    public InputStream getStream( String key ){ return null; }
    public Iterator<String> getStreamKeys(){ return Collections.emptyIterator(); }
}
