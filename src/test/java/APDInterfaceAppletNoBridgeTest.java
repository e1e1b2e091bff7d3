import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.Test;

// A code base whose bridge is not the one the build made (one byte added, still loadable): its SHA-256
// does not match, so init() installs and loads no bridge, and the applet's own catches answer.
// Runs in a JVM of its own (see the pom), where no bridge was loaded before.
public class APDInterfaceAppletNoBridgeTest
{
    @Test
    public void transactionWithNoBridgeLoadedGivesCallStatus1() throws Exception
    {
        File code_base = new File( "target/nobridge" );
        code_base.mkdirs();
        for( String dll : new String[]{ "JNIDotNetBridge.dll", "ActivePaymentDevice.dll" } )
            Files.copy( Paths.get( "target/codebase", dll ), code_base.toPath().resolve( dll ), StandardCopyOption.REPLACE_EXISTING );
        Files.write( code_base.toPath().resolve( "JNIDotNetBridge.dll" ), new byte[]{ 0 }, StandardOpenOption.APPEND );
        System.setProperty( "user.home", new File( code_base, "home" ).getAbsolutePath() );
        Properties params = new Properties();
        try( Reader reader = new FileReader( "example/applet.properties" ) ){ params.load( reader ); }
        APDInterfaceApplet applet = AppletHost.start( params, code_base.toURI().toURL() );

        APDInterfaceApplet.ClientRequest request = applet.APDStartTransaction();
        request.setClientTransactionId( applet.generateClientId() );
        request.setOrderAmount( "5.00" );
        assertEquals( "1", request.processAPDPayment( false ).getCallStatus() );
        assertFalse( applet.APDPinPadReset() );
    }
}
