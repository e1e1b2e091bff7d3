/*
 * Stand-in for ActivePaymentDevice.dll: the pinpad and the payment service behind APDInterfaceApplet.
 * Not the real device or service. The pinpad's port is a text file: the pinpad is attached when the
 * file exists, and the card presented at it is the card number the file holds. The payment service
 * approves or declines in this process and keeps its approved transactions and wallets in memory.
 * Built by mvn verify into target/codebase/ActivePaymentDevice.dll (a Linux shared object under that name).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

// An approved transaction; a wallet is an approved SAVE under its account
typedef struct
{
    char id[16];
    char type[16];
    char card[32];
    char account[16];
    double amount;
} Transaction;

static Transaction *transactions = NULL;
static int transaction_count = 0;


// Copies a Java string; null gives ""
static void copyString( JNIEnv *env, jstring string, char *value, size_t size )
{
    value[0] = '\0';
    if( string == NULL ) return;
    const char *chars = (*env)->GetStringUTFChars( env, string, NULL );
    snprintf( value, size, "%s", chars );
    (*env)->ReleaseStringUTFChars( env, string, chars );
}


// Calls a String getter of the request
static void getField( JNIEnv *env, jobject request, const char *getter, char *value, size_t size )
{
    jmethodID method = (*env)->GetMethodID( env, (*env)->GetObjectClass( env, request ), getter, "()Ljava/lang/String;" );
    copyString( env, (*env)->CallObjectMethod( env, request, method ), value, size );
}


// Calls a String setter of the response
static void setField( JNIEnv *env, jobject response, const char *setter, const char *value )
{
    jmethodID method = (*env)->GetMethodID( env, (*env)->GetObjectClass( env, response ), setter, "(Ljava/lang/String;)V" );
    (*env)->CallVoidMethod( env, response, method, (*env)->NewStringUTF( env, value ) );
}


// Card presented at the pinpad: NULL when there is one, else why not
static const char *readPinpad( const char *port, char *card, size_t size )
{
    char format[16];
    FILE *file = fopen( port, "r" );
    if( file == NULL ) return "No pinpad attached";
    snprintf( format, sizeof( format ), "%%%zus", size - 1 );
    if( fscanf( file, format, card ) != 1 ) card[0] = '\0';
    fclose( file );
    return card[0] != '\0' ? NULL : "No card presented at the pinpad";
}


static Transaction *findTransaction( const char *id, const char *types )
{
    char type[24];
    for( int i = 0; i < transaction_count; i++ )
    {
        snprintf( type, sizeof( type ), " %s ", transactions[i].type );
        if( strcmp( transactions[i].id, id ) == 0 && strstr( types, type ) != NULL ) return &transactions[i];
    }
    return NULL;
}


static Transaction *findWallet( const char *account )
{
    for( int i = 0; i < transaction_count; i++ )
        if( strcmp( transactions[i].type, "SAVE" ) == 0 && strcmp( transactions[i].account, account ) == 0 ) return &transactions[i];
    return NULL;
}


static const char *cardType( const char *card )
{
    if( card[0] == '4' ) return "Visa";
    if( card[0] == '5' ) return "MasterCard";
    if( strncmp( card, "34", 2 ) == 0 || strncmp( card, "37", 2 ) == 0 ) return "AMEX";
    if( card[0] == '6' ) return "Discover";
    return "Other";
}


// Approves or declines one ClientRequest; returns a new APDInterfaceApplet.AMSResponse
JNIEXPORT jobject submitTransaction( JNIEnv *env, jobject applet, jobject request, int log )
{
    char client_id[64], tender[16], amount[32], port[1024], reference[16], receipt[512];
    Transaction t = { "", "", "", "", 0 };
    const char *error = NULL;
    const char *reference_types = NULL;
    Transaction *wallet;
    char *end;

    getField( env, request, "getTransactionType", t.type, sizeof( t.type ) );
    getField( env, request, "getTenderType", tender, sizeof( tender ) );
    getField( env, request, "getClientTransactionId", client_id, sizeof( client_id ) );
    getField( env, request, "getOrderAmount", amount, sizeof( amount ) );
    getField( env, request, "getAccountID", t.account, sizeof( t.account ) );
    getField( env, request, "getReferenceID", reference, sizeof( reference ) );
    getField( env, request, "getUSBPortName", port, sizeof( port ) );

    if( strcmp( t.type, "CAPTURE" ) == 0 ) reference_types = " AUTH ";
    else if( strcmp( t.type, "VOID" ) == 0 ) reference_types = " SALE AUTH CAPTURE ";
    else if( strcmp( t.type, "VOIDOFCREDIT" ) == 0 ) reference_types = " CREDIT ";

    if( client_id[0] == '\0' ) error = "No client transaction ID";
    else if( strcmp( t.type, "SALE" ) == 0 || strcmp( t.type, "AUTH" ) == 0 || strcmp( t.type, "CREDIT" ) == 0 )
    {
        t.amount = strtod( amount, &end );
        if( end == amount || *end != '\0' || !( t.amount > 0 ) ) error = "Order amount must be a number above 0";
        else if( t.account[0] == '\0' ) error = readPinpad( port, t.card, sizeof( t.card ) );
        else if( ( wallet = findWallet( t.account ) ) == NULL ) error = "Unknown wallet account";
        else strcpy( t.card, wallet->card );
    }
    else if( strcmp( t.type, "SAVE" ) == 0 )
    {
        error = readPinpad( port, t.card, sizeof( t.card ) );
        snprintf( t.account, sizeof( t.account ), "W%06d", transaction_count + 1 );
    }
    else if( reference_types != NULL )
    {
        Transaction *referenced = findTransaction( reference, reference_types );
        if( referenced == NULL ) error = "No approved transaction of a type this can reference";
        else
        {
            strcpy( t.card, referenced->card );
            strcpy( t.account, referenced->account );
            t.amount = referenced->amount;
        }
    }
    else error = "Unknown transaction type";

    jclass response_class = (*env)->FindClass( env, "APDInterfaceApplet$AMSResponse" );
    jobject response = (*env)->NewObject( env, response_class,
        (*env)->GetMethodID( env, response_class, "<init>", "(LAPDInterfaceApplet;)V" ), applet );
    if( error != NULL )
    {
        setField( env, response, "setTransactionResultCode", "1" );
        setField( env, response, "setTransactionMessage", error );
        if( log ) printf( "ActivePaymentDevice: %s %s declined: %s\n", t.type, client_id, error );
        fflush( stdout );
        return response;
    }

    transactions = realloc( transactions, ( transaction_count + 1 ) * sizeof( Transaction ) );
    snprintf( t.id, sizeof( t.id ), "T%06d", transaction_count + 1 );
    transactions[transaction_count++] = t;

    const char *card_type = cardType( t.card );
    const char *last_four = t.card + ( strlen( t.card ) > 4 ? strlen( t.card ) - 4 : 0 );
    char auth_code[8];
    snprintf( auth_code, sizeof( auth_code ), "A%05d", transaction_count );
    setField( env, response, "setTransactionResultCode", "0" );
    setField( env, response, "setAMSTransactionID", t.id );
    setField( env, response, "setCCGResultCode", "0" );
    setField( env, response, "setCCGResponseMessage", "APPROVED" );
    setField( env, response, "setCCGAUTHCode", auth_code );
    setField( env, response, "setCardType", card_type );
    setField( env, response, "setLastFourDigits", last_four );
    if( t.account[0] != '\0' ) setField( env, response, "setAccountID", t.account );
    const char *copies[2][2] = { { "setCustomerCTR", "CUSTOMER" }, { "setMerchantCTR", "MERCHANT" } };
    for( int i = 0; i < 2; i++ )
    {
        snprintf( receipt, sizeof( receipt ), "%s COPY\n%s %s\n%s ****%s\nAMOUNT %.2f\nAUTH %s\nAPPROVED",
            copies[i][1], t.type, tender, card_type, last_four, t.amount, auth_code );
        setField( env, response, copies[i][0], receipt );
    }
    if( log ) printf( "ActivePaymentDevice: %s %s approved: %s\n", t.type, client_id, t.id );
    fflush( stdout );
    return response;
}


// 1 when the pinpad is attached, 0 when not
JNIEXPORT jint pinpadReset( JNIEnv *env, jstring port, int log )
{
    char path[1024];
    copyString( env, port, path, sizeof( path ) );
    FILE *file = fopen( path, "r" );
    if( file != NULL ) fclose( file );
    if( log ) printf( "ActivePaymentDevice: reset pinpad %s: %s\n", path, file != NULL ? "attached" : "not attached" );
    fflush( stdout );
    return file != NULL;
}
