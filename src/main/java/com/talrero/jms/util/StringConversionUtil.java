package com.talrero.jms.util;

import com.entrust.toolkit.security.provider.Entrust;
import com.talrero.jms.resources.JMSResources;

import iaik.security.provider.IAIK;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.jms.JMSException;

public final class StringConversionUtil 
{
    /**
     * Key-derivation iteration count. Both directions must use the same value, or stored values
     * can no longer be decrypted.
     */
    private static final int ITERATIONS = 1000;
    /**
     * Marks a value as encrypted. updatePropertyFile uses it to choose between its two branches,
     * and decString strips it before decoding.
     */
    protected static final String OBFUSCATE_PREFIX = "{OBF}";

    /**
     * Passphrase given to the key factory in both directions; changing it makes every previously
     * stored value undecryptable.
     */
    private static char[] _ptemp = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 
                                     'd', 'e', 'r' };

    /**
     * Charset used to turn plaintext into bytes and Base64 output into strings, and the reverse
     * when decrypting.
     */
    private static String _enc = "UTF8";

    private static Provider _sPrvdrEntrust = null;
    private static Provider _sPrvdrIAIK = null;
    
    /**
     * Picks up providers that are already registered when the class loads. A field stays null if
     * its provider is absent, and the constructor then registers it.
     */
    static 
    {
        _sPrvdrEntrust = Security.getProvider("Entrust");
        _sPrvdrIAIK = Security.getProvider("IAIK");
    }

    
    /**
     * The provider fields are certain to be set only after this call. A failure surfaces as the
     * JMSException thrown by initSecurityProviders.
     */
    public StringConversionUtil() throws Exception
    {
        initSecurityProviders();
    }

    /**
     * Any Throwable from the private overload, including the NullPointerException for null input,
     * is wrapped in a plain Exception.
     */
    public String encString(String plainText) throws Exception
    {
        try
        {
            //The actual string is set to {OBF}x where x is the
            //actual encoded string.
            return OBFUSCATE_PREFIX + encString(plainText, _ptemp);
        }
        catch(Throwable t)
        {
            throw new Exception(t);
        }
    }
    
    /**
     * Text without the marker passes through unchanged, so decString accepts values with or
     * without the prefix. Null text throws a NullPointerException at startsWith, which decString
     * wraps.
     */
    private String deObfuscatedString(String text)throws Exception
    {
        if(text.startsWith(OBFUSCATE_PREFIX))
        {
            return text.replace(OBFUSCATE_PREFIX, "");
        }
        return text;
    }

    /**
     * Takes the output of encString. Any failure, such as malformed Base64 or a doFinal error
     * caused by a wrong key, reaches the caller as a wrapped Exception.
     */
    public String decString(String text) throws Exception
    {
        try
        {
            return decString(deObfuscatedString(text), _ptemp);
        }
        catch(Throwable t)
        {
            throw new Exception(t);
        }
    }

    private String encString(String plaintext, char[] temp)
        throws Exception
    {
        /**
         * Generate a random salt; it is stored in front of the cipher text
         */
        byte bStr[] = new byte[8];
        // The salt is random on each call, so encrypting the same text twice gives different
        // results. Because the salt travels inside the output, decString needs no other state.
        Random rd = new Random();
        rd.nextBytes(bStr); // use the byte array to fill the salts

        PBEKeySpec kSpec = new PBEKeySpec(temp);
        SecretKeyFactory  kFac = SecretKeyFactory.getInstance("PBE", _sPrvdrIAIK );
        SecretKey k = kFac.generateSecret( kSpec );

        // decString must rebuild this spec from the same salt and iteration count to derive the
        // same key.
        PBEParameterSpec pSpec = new PBEParameterSpec( bStr, ITERATIONS );
        
        Cipher cp = Cipher.getInstance( "PbeWithMD5AndDES_CBC", _sPrvdrEntrust  );

        cp.init(Cipher.ENCRYPT_MODE, k, pSpec);
        
        byte[] ctext = cp.doFinal(plaintext.getBytes(_enc));

        // The salt goes first because decString splits at index 12. That is the length standard
        // Base64 gives for 8 bytes: two 3-byte groups make 8 characters, and the last 2 bytes make
        // 4 with one '=' pad.
        return (new String(Base64.encode(bStr), _enc) +
                new String(Base64.encode(ctext), _enc));
    }

    private String decString(String text, char[] temp)
        throws Exception
    {
        // Blank input, including a bare marker once stripped, is returned as is instead of being
        // decrypted. encString output is never blank because it starts with the encoded salt.
        // Non-blank text shorter than 12 characters makes substring throw.
        if(text.trim().length()==0)
           return text;

        // The first 12 characters are the Base64 encoded salt
        String sStr = text.substring(0, 12);
        String cStr = text.substring(12, text.length());
        byte[] sArray = Base64.decode(sStr.getBytes(_enc));
        byte[] cArray = Base64.decode(cStr.getBytes(_enc));

        PBEKeySpec kSpec = new PBEKeySpec(temp);
        
        SecretKeyFactory  kFac = SecretKeyFactory.getInstance("PBE", _sPrvdrIAIK );
        SecretKey k = kFac.generateSecret( kSpec );
        
        // The algorithm, providers and iteration count here must match encString; any mismatch
        // shows up as an exception from doFinal or as wrong text.
        PBEParameterSpec pSpec = new PBEParameterSpec( sArray, ITERATIONS );

        Cipher cp = Cipher.getInstance( "PbeWithMD5AndDES_CBC", _sPrvdrEntrust  );
        cp.init( Cipher.DECRYPT_MODE, k, pSpec );
        
        byte[] ptArray = cp.doFinal(cArray);
        // Decodes with the same charset encString used, so non-ASCII text survives the round trip.
        return (new String(ptArray, _enc));
    }

    /**
     * Each provider is registered only while its static field is null, so repeated construction
     * adds no duplicates. The Class.forName check turns a missing IAIK class into a JMSException
     * carrying a resource message.
     */
    private void initSecurityProviders()
        throws JMSException
    {
        if ( _sPrvdrIAIK == null )
        {
            try
            {
                Class.forName( "iaik.security.provider.IAIK" );
            }
            catch (ClassNotFoundException e)
            {
                throw new JMSException( JMSResources.getMessage( "10", "9047",
                                                                                new Object[]{e.getMessage() } ) );

            }
            IAIK iaik = new IAIK();
            Security.addProvider( iaik );
            _sPrvdrIAIK = Security.getProvider( "IAIK" );
        }

        // Unlike IAIK, Entrust has no class check here; a failure to create it propagates out of
        // the constructor.
        if ( _sPrvdrEntrust == null )
        {
            Entrust entrust = new Entrust();
            Security.addProvider( entrust );
            _sPrvdrEntrust = Security.getProvider( "Entrust" );
        }
    }

    /**
     * Expects properties loaded from propertyFilename. If the key is missing or its value is null
     * or empty, nothing happens. A value with the marker is decrypted into properties only and the
     * file is left alone. A plain value stays plain in properties, but the file is rewritten with
     * its encrypted form, so the next load takes the decrypting branch.
     */
    public void updatePropertyFile(String key, Properties properties, String propertyFilename)
                                    throws Exception
    {
       if(properties.containsKey(key))
       {
          String pwd = properties.getProperty(key);
          if(pwd==null || pwd.equals(""))
            return;

          if(pwd.startsWith(OBFUSCATE_PREFIX))
          {
             try
             {
                // Decryption failures become a JMSException that names the file.
                properties.setProperty(key, decString(pwd));
             }
             catch(Exception e){
                 throw new JMSException( JMSResources.getMessage( "10", "9046",
                                                new Object[]{ propertyFilename, e.getMessage() } ) );
             }
          }
          else
          {
          //Update the actual property file with the obfuscated password.

              FileInputStream fis = null;
              FileOutputStream fos = null;
              try
              {
                 // The file is reloaded from disk instead of storing properties, so only this key
                 // changes and every other entry is written as the file had it. store rewrites the
                 // whole file, so the file's own comments and entry order are lost.
                 Properties tmp = new Properties();
                 fis = new FileInputStream(propertyFilename);
                 tmp.load(fis);
                 tmp.setProperty(key, encString(pwd));
                 // Opening this stream truncates the file, so it comes after load and after
                 // encString has succeeded; a failure before this line leaves the file untouched.
                 fos = new FileOutputStream(propertyFilename);
                 tmp.store(fos, "#Obfuscated the Password");
              }
            catch(Exception e){
                    //Restore the original password.
                    properties.setProperty(key, pwd);
                    throw new JMSException( JMSResources.getMessage( "10", "9046",
                                                new Object[]{ propertyFilename, e.getMessage() } ) );
            }
            finally{
                if(fis!=null)
                  fis.close();
                if(fos!=null)
                  fos.close();
            }
          }
       }


    }

    /**
     * Self-test harness. It lists the registered providers, then round-trips plain, mixed-case,
     * numeric, symbol-and-space and empty strings, printing pass or fail for each. The two null
     * cases pass only if an exception is thrown. Each case has its own try block, so one failure
     * does not stop the rest.
     */
    public static void main(String[] args)
    {

        StringConversionUtil util = null;

        try
        {
            // The harness stops here on failure, because without construction the provider fields
            // may be null.
            util = new StringConversionUtil();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("Test Failed....");
            return;
        }

        try
        {
            Provider[] providers = Security.getProviders();

            if(providers.length>0)
            {
                for(int i=0; i<providers.length; i++)
                {
                    System.out.println("Provider:"+providers[i].getName());
                }
            }

            System.out.println("Simple string encryption...");

            String input = util.encString("abcdefghijklmmnop");

            System.out.println("Encrypted PW:"+input);
            String output = util.decString(input);
            if(output.equals("abcdefghijklmmnop"))
            {
                System.out.println("Decrypted PW:"+output);
                System.out.println("Test Passed....");
            }
            else
            {
                System.out.println("Test Failed....");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("");
            System.out.println("Test Failed....");
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("Mixed Case string encryption...");

            String input = util.encString("AbcYefghijklmMnoP");
            System.out.println("Encrypted PW:"+input);
            String output = util.decString(input);
            if(output.equals("AbcYefghijklmMnoP"))
            {
                System.out.println("Decrypted PW:"+output);
                System.out.println("Test Passed....");
            }
            else
            {
                System.out.println("Test Failed....");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("");
            System.out.println("Test Failed....");
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("Mixed Case Numeric string encryption...");

            String input = util.encString("A989Yefghi6klmMn098P");
            System.out.println("Encrypted PW:"+input);
            String output = util.decString(input);
            if(output.equals("A989Yefghi6klmMn098P"))
            {
                System.out.println("Decrypted PW:"+output);
                System.out.println("Test Passed....");
            }
            else
            {
                System.out.println("Test Failed....");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("");
            System.out.println("Test Failed....");
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("Mixed Case Numeric string encryption...");

            String input = util.encString("A*&^%$#@!~(){}[]989Yefghi6klmM    n098P");
            System.out.println("Encrypted PW:"+input);
            String output = util.decString(input);
            if(output.equals("A*&^%$#@!~(){}[]989Yefghi6klmM    n098P"))
            {
                System.out.println("Decrypted PW:"+output);
                System.out.println("Test Passed....");
            }
            else
            {
                System.out.println("Test Failed....");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("");
            System.out.println("Test Failed....");
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("Empty string encryption...");

            // Even empty plaintext gives a non-blank result starting with the salt, so this case
            // tests the cipher path rather than decString's blank shortcut.
            String input = util.encString("");
            System.out.println("Encrypted PW:"+input);
            String output = util.decString(input);
            if(output.equals(""))
            {
                System.out.println("Decrypted PW:"+output);
                System.out.println("Test Passed....");
            }
            else
            {
                System.out.println("Test Failed....");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("");
            System.out.println("Test Failed....");
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("NULL reference encryption test...");
            // Fails at plaintext.getBytes inside the private overload and arrives wrapped in
            // Exception.
            util.encString(null);

            System.out.println("Test Failed....Should have generated an exception.");
        }
        catch(Exception e)
        {
            System.out.println("Test PASSED");
            e.printStackTrace();
        }

        System.out.println("");
        System.out.println("");

        try
        {
            System.out.println("NULL reference decryption test...");
            util.decString(null);

            System.out.println("Test Failed....Should have generated an exception.");
        }
        catch(Exception e)
        {
            System.out.println("Test PASSED");
            e.printStackTrace();
        }

    }

}
