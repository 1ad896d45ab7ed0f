/*
 * Tracks license expiry for a LicenseBase subclass. checkExpiration collects the host's MAC
 * addresses and the default RSA public key, then asks LicenseActivationClient for an Expiration
 * tied to the settings UUID, and stores its expired flag and date. isActive, getExpireDate and
 * logResult read only that stored state, so they reflect the most recent checkExpiration call.
 * Failures to read hardware or to reach the key service are rethrown as ServerException with
 * localized messages.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Expiration;
import com.dalralin.util.key.KeyException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import mazz.i18n.annotation.I18NMessage;

public class LicenseExpirationCheck extends LicenseBase
{
    @I18NMessage("isExpired = {0}; expireDate = {1}")
    public static final String EXPIRY_LOG_FORMAT = unmask("");

    @I18NMessage("Time limit check successful. License key is expired.")
    public static final String EXPIRED_MESSAGE = unmask("");

    @I18NMessage("Time limit check successful. License key is not expired.")
    public static final String NOT_EXPIRED_MESSAGE = unmask("");

    @I18NMessage("Error retrieving hardware configuration.")
    public static final String HARDWARE_ERROR_MESSAGE = unmask("");

    @I18NMessage("Error heartbeat pinging Northbeam.")
    public static final String HEARTBEAT_ERROR_MESSAGE = unmask("");

    /**
     * Written only by checkExpiration. Before the first call it is false and expireDate is null.
     */
    private boolean expired;

    private Date expireDate;

    public static boolean statusFlag;

    // Reverses the XOR masking applied to the message keys
    private static String unmask(String masked)
    {
        // Uses the same cycle of five keys as the other unmask routines, but with its own key
        // values.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean isLicensed()
    {
        // Depends only on the settings being active, not on any expiry result.
        return getSettings().isActive();
    }

    public boolean isActive()
    {
        // The stored expired flag seeds the result. While ConfigFileLock reports the config
        // locked, checkFallback can also set it to true. The settings must also be active for a
        // true return.
        boolean licensed = expired;

        if(ConfigFileLock.getInstance().isLocked())
        {
            licensed = licensed || checkFallback();
        }

        return getSettings().isActive() && licensed;
    }

    public Date getExpireDate()
    {
        return expireDate;
    }

    @Override
    protected void checkExpiration() throws ActivationException, ServerException, CryptoException
    {
        String interfaces;

        try
        {
            // A failure to read the MAC addresses becomes a ServerException carrying the hardware
            // message and the IOException.
            interfaces = MacAddressHelper.getAllMacs();
        }
        catch (IOException e)
        {
            throw new ServerException(HARDWARE_ERROR_MESSAGE, e);
        }

        PublicKey publicKey = PemRsaKeys.loadDefaultKeyPair().getPublic();

        Expiration exp;
        try
        {
            // The settings UUID, the MAC list and the public key together identify this
            // installation to the activation client. A KeyException from that chain is reported
            // with the heartbeat message.
            exp = LicenseActivationClient.getInstance().activate().getExpiration(getSettings().getUuid().toString(), interfaces, publicKey);
        }
        catch (KeyException e)
        {
            throw new ServerException(HEARTBEAT_ERROR_MESSAGE, e);
        }

        // Both fields are overwritten on every check, so an earlier result does not persist.
        expired = exp.isExpired();
        expireDate = exp.getExpireDate();

        if(PemRsaKeys.bypassFlag || log.isDebugEnabled())
        {
            // The expired flag and the date fill placeholders {0} and {1} of the log format.
            log.debug(EXPIRY_LOG_FORMAT, expired, expireDate);
        }
    }

    @Override
    protected void logResult()
    {
        // Whenever bypassFlag is set, the not-expired message is logged regardless of the stored
        // flag.
        if(!PemRsaKeys.bypassFlag && expired)
        {
            log.info(EXPIRED_MESSAGE);
        }
        else
        {
            log.info(NOT_EXPIRED_MESSAGE);
        }
    }

    public LicenseExpirationCheck(SafeSettings settings, long solidElapsedTimeTest, long gracePeriodTest, String testInfo)
    {
        // All four values go unchanged to LicenseBase.
        super(settings, solidElapsedTimeTest, gracePeriodTest, testInfo);
    }
}
