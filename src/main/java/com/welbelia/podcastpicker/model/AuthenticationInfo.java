/*
 * Stores one podcast's HTTP authentication state as a Sugar ORM record and builds the
 * Authorization header value for the Basic or Digest scheme. update reads a WWW-Authenticate
 * challenge. parseScheme picks the scheme and returns the rest of the text, parseParameters splits
 * that rest at commas outside quotes, and each parameter sets realm, nonce, algorithm, opaque, qop
 * or stale. createAuthHeader then builds the header for the chosen scheme; the Digest path uses
 * the cnonce and nonce count that update sets. Username and password are stored encrypted: the
 * setters encrypt and the getters decrypt with the shared AES key from DataModel.
 */
package com.welbelia.podcastpicker.model;

import android.util.Base64;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

@Table(name = "authinfo")
public class AuthenticationInfo extends SugarRecord {

	private static final String BASIC_TOKEN = "basic";
	private static final String DIGEST_TOKEN = "digest";
	private static final String REALM_TOKEN = "realm";
	private static final String NONCE_TOKEN = "nonce";
	private static final String STALE_TOKEN = "stale";
    private static final String ALGORITHM_TOKEN = "algorithm";
    private static final String QOP_TOKEN = "qop";
    private static final String OPAQUE_TOKEN = "opaque";
    /**
     * The 12-byte GCM IV is written in front of the ciphertext that encrypt produces.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * The tag length is given in bits, so the tag is 16 bytes, and the shortest blob in the
     * IV-prefixed format is 12 + 16 = 28 bytes.
     */
    private static final int GCM_TAG_LENGTH = 128;

    /**
     * UNKNOWN makes createAuthHeader return an empty string and makes update skip parameter
     * parsing.
     */
    enum AuthenticationScheme {
        UNKNOWN(0),
        BASIC(1),
        DIGEST(2);

        private final int type;
        AuthenticationScheme(int type) {
            this.type = type;
        }
    }
	private AuthenticationScheme authScheme;

	@Ignore
	private static final String TAG = "AuthenticationInfo";

	private String algorithm;
    private String nonce;
    private boolean stale;
    /**
     * This field is not persisted; each update that leaves the scheme at DIGEST replaces it.
     */
    @Ignore
    private String cnonce;
    /**
     * This field is not persisted; update resets it to 1 for Digest, and it is formatted as nc in
     * the header.
     */
    @Ignore
    private long nonceCount;
	private String opaque;
	private String password;
    private Long podcastId;
    private String qop;
	private String realm;
	private String username;

    /**
     * When set, this supplies the cnonce in update; when null, a random UUID string is used.
     */
    IRandomUUID uuidGenerator;

	public AuthenticationInfo() {
	}
	
	public AuthenticationInfo( AuthenticationScheme scheme ) {
		authScheme = scheme;
	}

    /**
     * Both parts are trimmed and joined with a colon, then Base64-encoded without line breaks; for
     * example "user" and "pw" give "Basic dXNlcjpwdw==".
     */
    private String createBasicAuthHeader() {
        String credentials = getUsername().trim() + ":" + this.getPassword().trim();
        return "Basic " + Base64.encodeToString( credentials.getBytes(), Base64.NO_WRAP);
    }

	/**
	 * HA1 hashes username, realm and password; HA2 always uses the GET method and only the URL
	 * path, so any query string is not part of the digest.
	 */
	private String createDigestAuthHeader( URL url ) {
        Helpers helpers = Helpers.getInstance();
        String uri = url.getPath();
        // The nonce count is written as eight zero-padded ASCII digits, e.g. 1 gives "00000001".
        String nc = String.format(Locale.US, "%08d", this.nonceCount );
        String ha1 = helpers.md5(getUsername() + ":" + realm + ":" + getPassword() );
		String ha2 = helpers.md5( "GET:" + uri );
		// Without qop (RFC 2069) the response hashes neither nc, cnonce nor qop, and they are not sent.
		String responseValue = qop == null ? helpers.md5(ha1 + ":" + nonce + ":" + ha2) :
				helpers.md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		
		// The nc and qop values are written unquoted, while every other value is wrapped in double
		// quotes.
		String digestVal = "username=\"" + getUsername() + "\"," + "realm=\"" + realm + "\"," + "nonce=\""
                + nonce + "\"," + "uri=\"" + uri + "\","
                + (qop == null ? "" : "cnonce=\"" + cnonce + "\"," + "nc=" + nc + ",")
                + "response=\"" + responseValue + "\"" + (qop == null ? "" : ",qop=" + qop);
		// For Digest, parseScheme sets "md5" here before the parameters are read, so this is
		// appended unless the challenge gave an empty algorithm.
		if (algorithm != null && algorithm.length() > 0) {
			digestVal += ",algorithm=\"" + algorithm + "\"";
		}
		
		if( opaque != null && opaque.length() > 0 ) {
			digestVal += ",opaque=\"" + opaque + "\"";
		}

		return "Digest " + digestVal;
	}

    /**
     * Tries two stored formats: IV-prefixed data first, then data encrypted with the IV kept in
     * preferences. Returns an empty string, never null, for null input, for any caught failure, or
     * when neither format applies.
     */
    private String decrypt( String cypher ) {
        String password = "";

        if( cypher != null ) {
            try {
                byte[] data = Base64.decode(cypher.getBytes("UTF8"), Base64.NO_WRAP);
                byte[] passwordBytes = null;

                // Data shorter than 28 bytes cannot hold an IV and a tag, so it goes straight to
                // the preferences-IV path.
                if( data.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8 ) {
                    try {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // The GCM spec takes its IV from the first 12 bytes of data, and doFinal
                        // decrypts the rest, with the tag at the end.
                        cipher.init(Cipher.DECRYPT_MODE, DataModel.getDataModel().getSecretKey(),
                                new GCMParameterSpec(GCM_TAG_LENGTH, data, 0, GCM_IV_LENGTH));
                        passwordBytes = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
                    } catch( BadPaddingException e ) {
                        // A failed GCM tag check throws AEADBadTagException, a subclass of
                        // BadPaddingException, so the data is retried with the stored IV instead.
                        passwordBytes = null;
                    }
                }

                if( passwordBytes == null ) {
                    // When no IV is stored, passwordBytes stays null and the method returns an
                    // empty string.
                    byte[] initVector = DataModel.getDataModel().getIV();

                    if( initVector != null ) {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

                        cipher.init(Cipher.DECRYPT_MODE, DataModel.getDataModel().getSecretKey(), new IvParameterSpec(initVector));

                        passwordBytes = cipher.doFinal(data);
                    }
                }

                if( passwordBytes != null ) {
                    password = new String(passwordBytes);
                }
            } catch( NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException |
                    UnsupportedEncodingException | InvalidAlgorithmParameterException | InvalidKeyException e ) {
                // Any of these failures is logged, and the method returns the empty string.
                FileLog.e(TAG, "Failed to d-crypt: " + e.getMessage());
            }
        }
        return password;
    }

    /**
     * Produces Base64 of IV followed by ciphertext and tag; for example a 5-byte text gives 12 + 5
     * + 16 = 33 bytes, which is 44 Base64 characters. Returns an empty string on a caught failure.
     */
    private String encrypt( String clearText ) {
        String cypher = "";

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            byte[] initVector = new byte[GCM_IV_LENGTH];
            // A fresh random IV on each call makes equal texts encrypt differently, and GCM needs
            // an IV that is never reused with the same key.
            new SecureRandom().nextBytes(initVector);
            cipher.init(Cipher.ENCRYPT_MODE, DataModel.getDataModel().getSecretKey(), new GCMParameterSpec(GCM_TAG_LENGTH, initVector));

            byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF8"));
            byte[] data = new byte[initVector.length + encrypted.length];
            System.arraycopy(initVector, 0, data, 0, initVector.length);
            System.arraycopy(encrypted, 0, data, initVector.length, encrypted.length);
            cypher = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch( NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException |
                UnsupportedEncodingException | InvalidKeyException | InvalidAlgorithmParameterException e ) {
            FileLog.e(TAG, "Failed to d-crypt: " + e.getMessage());
        }
        return cypher;
    }

	public String getAlgorithm() {
		return algorithm;
	}

	AuthenticationScheme getAuthScheme() {
		return authScheme;
	}

	String getNonce() {
		return nonce;
	}

    String getOpaque() {
        return opaque;
    }

	/**
	 * The stored value is decrypted on every call, so an unreadable value shows up as an empty
	 * string.
	 */
	public String getPassword() {
		return decrypt(password);
	}

    Long getPodcastId() {
        return podcastId;
    }

	String getQop() {
		return qop;
	}

	String getRealm() {
		return realm;
	}

    public String getUsername() {
        return decrypt(username);
    }

	/**
	 * decrypt never returns null, so the length checks decide: both values must decrypt to
	 * non-empty text.
	 */
	boolean hasCredentials() {
        String username = getUsername();
        String password = getPassword();
		return ( username != null && username.length() > 0 && password != null && password.length() > 0 );
	}

    public boolean isStale() { return stale; }

	/**
	 * Splits at the first '=', so a value may itself contain '='. Text without '=' is ignored.
	 * realm is taken for any scheme, and other names only for Digest.
	 */
	private void parseParameter(String text) {
		if( text != null ) {
			int pos = text.indexOf('=');
			if( pos >= 0 ) {
				String name = text.substring(0,pos).trim();
				String value = trimDoubleQuotesIfAny( text.substring(pos+1).trim() );

				if( name.equalsIgnoreCase(REALM_TOKEN)) {
					realm = value;
				} else if (authScheme == AuthenticationScheme.DIGEST) {
					parseParameter(name, value);
				}
			}
		}
	}

	/**
	 * Names are matched case-insensitively, and unknown names are ignored. algorithm and qop
	 * values are lowercased.
	 */
	private void parseParameter(String name, String value) {
		if( name != null && value != null ) {
            switch (name.toLowerCase()) {
                case NONCE_TOKEN:
                    nonce = value;
                    break;
                case ALGORITHM_TOKEN:
                    algorithm = value.toLowerCase();
                    break;
                case OPAQUE_TOKEN:
                    opaque = value;
                    break;
                case QOP_TOKEN:
                    qop = value.toLowerCase();
                    // Of a list of options, auth is the one answered.
                    if (Arrays.asList(qop.split("\\s*,\\s*")).contains("auth")) {
                        qop = "auth";
                    }
                    break;
                case STALE_TOKEN:
                    parseStale(value);
                    break;
            }
		}
	}

    /**
     * Splits at every comma outside double quotes. The piece after the last comma is handled in the
     * pass where no comma is found. For example, 'realm="a", qop="auth,auth-int"' yields two
     * parameters.
     */
    private void parseParameters(String text) {
        if( text != null ) {
            int pos;
            do {
                pos = text.indexOf(',');
                // a comma inside a quoted value belongs to that value
                while (pos >= 0 && text.substring(0, pos).split("\"", -1).length % 2 == 0) {
                    pos = text.indexOf(',', pos + 1);
                }

                if (pos < 0) {
                    parseParameter(text);
                } else {
                    String part = text.substring(0, pos);
                    parseParameter(part);
                    text = text.substring(pos + 1);
                }
            } while (pos >= 0);
        }
    }

	/**
	 * Needs a space after the scheme name and returns the text after the first space, or null when
	 * there is none. An unrecognized scheme leaves authScheme as it was but still returns the
	 * rest.
	 */
	private String parseScheme(String text) {
		if( text != null ) {
			int pos = text.indexOf(' ');
			if( pos >= 0 ) {
				String scheme = text.substring(0,pos).trim();
				if( scheme.equalsIgnoreCase(DIGEST_TOKEN)) {
					authScheme = AuthenticationScheme.DIGEST;
					algorithm = "md5";		// Default if not specified...
				} else if( scheme.equalsIgnoreCase(BASIC_TOKEN) ) {
					authScheme = AuthenticationScheme.BASIC;
				}
				
				text = text.substring(pos+1);
				return text;
			}
		}
		return null;
	}

    /**
     * Only "true", in any case, sets the flag; any other value leaves it as it was, so this never
     * clears stale.
     */
    private void parseStale( String value ) {
        if( value != null ) {
            if( value.equalsIgnoreCase("true")) {
                stale = true;
            }
        }
    }
	
	/**
	 * Quotes are removed only when the string is longer than 2 characters; for example '"abc"'
	 * gives abc, while '""' is returned unchanged.
	 */
	private static String trimDoubleQuotesIfAny( String str ) {
		if( str != null ) {
			int len = str.length();
			if( len > 2 && str.charAt(0) == '\"' && str.charAt(len-1) == '\"' ) {
				return str.substring(1,len-1);
			} 
		}
		return str;
	}

	/**
	 * Any scheme other than BASIC or DIGEST gives an empty header.
	 */
	String createAuthHeader(URL url) {
		String header = "";
		switch( authScheme ) {
		case BASIC:
			header = createBasicAuthHeader();
			break;
		case DIGEST:
			header = createDigestAuthHeader(url);
			break;
		default:
			header = "";
		}
		return header;
	}

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setAuthScheme( AuthenticationScheme authScheme ) {
		this.authScheme = authScheme;
	}

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

	public void setOpaque(String opaque) {
		this.opaque = opaque;
	}

	public void setPassword(String password) {
        // The encrypted Base64 text is stored, or an empty string if encryption fails.
        this.password = encrypt(password);
	}

    public void setPodcastId(Long podcastId) {
        this.podcastId = podcastId;
    }

	public void setQop(String qop) {
		this.qop = qop;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public void setUsername(String username) {
        this.username = encrypt(username);
    }
	
	// This one updates the object from a WWW-Authenticate header value.
	public void update(String wwwAuthenticate) {
        if( wwwAuthenticate != null ) {
            // The scheme must be parsed first, because parameters other than realm are kept only
            // when the scheme is DIGEST.
            String parts = parseScheme(wwwAuthenticate);
            if( parts != null && authScheme != AuthenticationScheme.UNKNOWN ) {
                parseParameters( parts );
            }
        }
        // This runs even when the header is null, so every update call on a Digest record starts a
        // new cnonce and restarts the count at 1.
        if( authScheme == AuthenticationScheme.DIGEST) {
            if( uuidGenerator != null ) {
                cnonce = uuidGenerator.generateRandomUUID();
            } else {
                cnonce = UUID.randomUUID().toString();
            }
            nonceCount = 1;
        }
	}
}
