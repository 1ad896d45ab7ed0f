/*
 * Picks one hardware (MAC) address for the host by trying a chain of lookups from strictest to
 * loosest, and can also list every local MAC or test whether a string contains one. Each lookup
 * either asks for the interface bound to the local host address or walks the enumeration of all
 * interfaces, passing each through small predicates: has a non-empty hardware address, is up, has
 * interface addresses, and does not start with a listed prefix. Addresses are compared and
 * returned as text from formatMacAddress, so getAllMacs and matchesLocalMac depend on that format.
 * Log and error texts come from a static table built at class load by xorDecode, and the public
 * static lists vendorPrefixes and excludedMacs are shared, mutable state read by the checks.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

import org.apache.derby.iapi.services.io.ArrayUtil;
import org.apache.log4j.Logger;

public final class MacAddressHelper{

    /**
     * Every log call is wrapped in an isTraceEnabled or isDebugEnabled guard, so formatting work
     * is skipped unless that level is on.
     */
    private static Logger logger = Logger.getLogger(MacAddressHelper.class.getName());
    
    /**
     * Used as the message of the IOException thrown by getMacAddress() when every lookup fails; it
     * is built directly with the helpers at the end of the class, not from the strings table, so
     * its value does not depend on that table, which is initialized later in textual order.
     */
    @I18NMessage("Could not find any network interface with a MAC address")
    public static final String noInterfaceMessage = xorDecode(toXorChars(""));

    /**
     * @param mac byte array
     * @param prefix int array. Each int should represent a byte in the range 0x000 - 0xFF
     * @return true if the mac address begins with the prefix bytes, in order, otherwise false
     */
    public static boolean matchesPrefix(byte[] mac, int[] prefix){
        // Null input on either side gives false instead of a NullPointerException.
        if (mac == null || prefix == null){
            return false;
        }else if (mac.length == 0 | prefix.length == 0 ){
            return false;
        }else if(prefix.length > mac.length ){
            return false;
        }else{
            boolean matches = true;
            for (int i = 0; i < prefix.length; i++) {
                // Masking makes both sides unsigned before comparing: the byte 0xC2 is -62 in Java
                // but becomes 194, equal to the prefix value 0xC2; on the prefix side only the low
                // 8 bits count, so 0x1C2 would also compare as 194.
                int hex1 = mac[i] & 0xff;
                int hex2 = prefix[i] & 0xff;
                if(hex1 != hex2){
                    matches = false;
                    break;
                }
            }
            // Only a successful match is traced; mismatches return silently.
            if(logger.isTraceEnabled()){
                if(matches){
                    String s = formatMacAddress(mac);
                    String p = ArrayUtil.toString(prefix);
                    logger.trace(s + strings[21] + p);
                }
            }
            return matches;
        }
        
    }
    
    
    // MAC prefixes rejected by isAcceptableInterface
    public static final List<int[]> vendorPrefixes = new ArrayList<int[]>();
    static{
        // Each entry is compared with the first bytes of an address by matchesPrefix; the
        // three-byte entries cover a full organizational identifier.
        vendorPrefixes.add( new int[]{ 0x00, 0x05, 0x69 } );  //VMware
        vendorPrefixes.add( new int[]{ 0x00, 0x1C, 0x14 } );  //VMware
        vendorPrefixes.add( new int[]{ 0x00, 0x50, 0x56 } );  //VMware
        vendorPrefixes.add( new int[]{ 0x00, 0x0C, 0x29 } );  //VMware
        vendorPrefixes.add( new int[]{ 0x00, 0x0F, 0x4B } );  //Virtual Iron
        vendorPrefixes.add( new int[]{ 0x00, 0x16, 0x3E } );  //Xen
        vendorPrefixes.add( new int[]{ 0x00, 0x03, 0xFF } );  //Microsoft
        // This two-byte entry rejects any address starting 02:00, for example 02:00:4c:4f:4f:50;
        // 0x02 in the first byte has the locally administered bit set.
        vendorPrefixes.add( new int[]{ 0x02, 0x00 } );
    }
    /**
     * Interfaces without a MAC address are never reported as matching; the first matching prefix
     * ends the scan.
     */
    public static boolean hasKnownVendorPrefix(NetworkInterface ni){
        
        if(hasMacAddress(ni)){            
            for (int[] prefix : vendorPrefixes){
                // The hardware address is read again for each prefix, so each iteration makes a
                // fresh getHardwareAddress call.
                byte[] mac = getMacAddress( ni );
                if(matchesPrefix(mac, prefix)){
                    if(logger.isTraceEnabled()){ logger.trace(strings[23]+getMacString(ni)+ strings[22]);}
                    return true;
                }
            }
        }
        
        return false;
        
    }
    
    
    /**
     * Requires a non-null ni; a null or empty address list both count as having no addresses. In
     * isUsableInterface it runs only after the null check.
     */
    public static boolean hasInterfaceAddresses(NetworkInterface ni){
        
        List<InterfaceAddress> list = ni.getInterfaceAddresses();
        if(list == null){
            return false;
        }else if(list.isEmpty()){
            return false;
        }else {
            return true;
        }
        
    }

    
    /**
     * Returns null for a null interface, an empty address, or any exception from the lookup, so
     * callers only need a null test.
     */
    public static byte[] getMacAddress(NetworkInterface ni) {
        
        if (ni == null){
            return null;
        }
        try{
            // getHardwareAddress can return null, for example for a loopback interface; the length
            // test then throws, the catch below swallows it, and null is returned.
            byte[] mac = ni.getHardwareAddress();
            if(mac.length > 0){
                return mac;
            }
        }catch(Exception ex){}

        return null;
    }
    
    public static boolean hasMacAddress(NetworkInterface ni){
        
        if(getMacAddress(ni) == null){
            return false;
        }
        
        return true;
    }
        
    /**
     * A null address yields an empty string, so getMacString on an interface without a MAC returns
     * "" rather than null; getAllMacs relies on this by skipping blank results.
     */
    public static String formatMacAddress(byte[] mac){
        
        if(mac == null){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mac.length; i++) {
            if(i > 0){sb.append("");}
            // Each byte is rendered with the format pattern held in the strings table.
            sb.append(String.format(strings[20] ,mac[i]));
        }
        return sb.toString();
        
    }
    
    public static String getMacString(NetworkInterface ni){
        return formatMacAddress(getMacAddress(ni));
    }
   
    /**
     * A SocketException or any other failure is reported as down.
     */
    public static boolean isInterfaceUp(NetworkInterface ni){
        
        try{ return ni.isUp(); }catch(Exception ex){}
        return false;
        
    }
    
    /**
     * A failure to query the interface is reported as loopback, i.e. false.
     */
    public static boolean isNonLoopback(NetworkInterface ni){
        
        try{ return !ni.isLoopback(); }catch(Exception ex){}
        return false;
        
    }
    
    /**
     * Checks run in a fixed order: null, then MAC present, then up, then having addresses; the
     * first failure returns false. Loopback status and vendor prefix are not checked here.
     */
    public static boolean isUsableInterface(NetworkInterface ni){
        
        if(logger.isTraceEnabled()){ logger.trace(strings[18]+ ni);}
        
        if(ni == null){
            return false;
        }
        
        if(logger.isTraceEnabled()){
            logger.trace(strings[15]);
        }
        if(!hasMacAddress(ni)){
            return false;
        }
        
        if(logger.isTraceEnabled()){
            logger.trace(strings[16]+getMacString(ni));
        }
        if(!isInterfaceUp(ni)){
            return false;
        }
        
        if(logger.isTraceEnabled()){
            logger.trace(strings[17]);
        }
        if(!hasInterfaceAddresses(ni)){
            return false;
        }
        
        
        if(logger.isTraceEnabled()){
            logger.trace(strings[14]);
        }
        
        
        return true;
    }    
    
    /**
     * Returns true if the provided network interface has a mac address, is "up" and has interface addresses.
     * Additionally, returns false if the interface has a known vendor prefix.
     */
    public static boolean isAcceptableInterface(NetworkInterface ni){
        
        // The prefix test runs only on interfaces that already passed the usability checks.
        if(!isUsableInterface(ni)){
            return false;
        }else if(hasKnownVendorPrefix(ni)){
            return false;
        }
        
        if(logger.isTraceEnabled()){
            logger.trace(strings[19]);
        }
        
        return true;
    }


    /**
     * First stage of getMacAddress(): uses the interface bound to the resolved local host address.
     * Resolution or lookup failures leave intf null, which isAcceptableInterface rejects, giving a
     * null result.
     */
    private static String getLocalHostMac(){
        
        String mac = null;

        InetAddress localhost = null;
        boolean hasMacAddress = false;
        
        try{ localhost = InetAddress.getLocalHost();} catch (UnknownHostException ex) { }
        if( localhost != null ){
            
            NetworkInterface intf = null;
            try { intf = NetworkInterface.getByInetAddress( localhost );} catch ( Exception e) { }
            
            hasMacAddress = isAcceptableInterface(intf);
            if(hasMacAddress){
                mac = getMacString( intf );
            }
            
        }
        
        // Logs the failed flag when no address was found, otherwise the address itself.
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[1] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[1] +mac+ "");
            }
        }
        
        return mac;
    }
    
    /**
     * Second stage: returns the first acceptable interface in enumeration order, or null.
     * Collections.list copies the enumeration into a list before iterating.
     */
    private static String getFirstValidMac() throws IOException{
        
        String mac = null;
        
        boolean hasMacAddress = false;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        
        for (NetworkInterface ni : list){
            
            hasMacAddress = isAcceptableInterface(ni);
            
            if(logger.isTraceEnabled()){
                if(ni != null){
                    logger.debug(strings[7]+ni.getDisplayName()+strings[5]+hasMacAddress+"");
                }
            }
            
            if( hasMacAddress ){
                mac = getMacString( ni );
                break;
            }
        }
        
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[6] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[6] +mac+ "");
            }
        }
        
        return mac;
    }
    
    /**
     * Third stage: like getFirstValidMac but drops the prefix filter, so an address with a listed
     * prefix can be returned here.
     */
    private static String getFirstUsableMac() throws IOException{
        
        String mac = null;
        
        boolean hasMacAddress = false;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        
        for (NetworkInterface ni : list){
            
            hasMacAddress = isUsableInterface(ni);
            
            if(logger.isTraceEnabled()){
                if(ni != null){
                    logger.debug(strings[10]+ni.getDisplayName()+strings[5]+hasMacAddress+"");
                }
            }
            
            if( hasMacAddress ){
                mac = getMacString( ni );
                break;
            }
        }
        
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[11] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[11] +mac+ "");
            }
        }
        
        return mac;
    }
    
    
    
    /**
     * Fourth stage: same local host lookup as getLocalHostMac but requires only a MAC address,
     * ignoring up state, interface addresses and prefixes.
     */
    private static String getLocalHostMacStrict(){
        
        String mac = null;
        
        InetAddress localhost = null;
        boolean hasMacAddress = false;
        
        try{ localhost = InetAddress.getLocalHost();} catch (UnknownHostException ex) { }
        if( localhost != null ){
            
            NetworkInterface intf = null;
            try { intf = NetworkInterface.getByInetAddress( localhost );} catch ( Exception e) { }
            if( intf != null ) {
                // Only verify that the interface has a MAC address.
                hasMacAddress = hasMacAddress( intf ) ? true : false;
                if(hasMacAddress){
                    mac = getMacString( intf );
                }
            }
        }
        
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[0] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[0] +mac+ "");
            }
        }
        
        return mac;
    }
    
    /**
     * Fifth stage: first interface that has a MAC and is up. The flag is set only when both hold,
     * and the loop breaks as soon as it is set, so it always refers to the current interface.
     */
    private static String getFirstUpMac() throws IOException{
        
        String mac = null;
        
        boolean hasMacAddress = false;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        
        for (NetworkInterface ni : list){
            
            boolean hasMac = false;
            
            if(ni != null){
                hasMac = hasMacAddress(ni);
                if(hasMac){               
                    hasMac = isInterfaceUp(ni);
                    if(hasMac){
                        hasMacAddress = true;
                    }
                }
            }
            
            if(logger.isTraceEnabled()){
                if(ni != null){
                    logger.debug(strings[8]+ni.getDisplayName()+strings[5] +hasMacAddress + "");
                }
            }
            
            if( hasMacAddress ){
                mac = getMacString( ni );
                break;
            }
            
        }
        
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[9] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[9] +mac+ "");
            }
        }
        
        return mac;
    }
    
    /**
     * Last stage: first interface with any MAC address at all.
     */
    private static String getFirstMac() throws IOException{
        
        String mac = null;
        
        boolean hasMacAddress = false;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        
        for (NetworkInterface ni : list){
            
            boolean hasMac = false;
            
            if(ni != null){
                hasMac = hasMacAddress(ni);
                if(hasMac){               
                    hasMacAddress = true;
                }
            }
            
            if(logger.isTraceEnabled()){
                if(ni != null){
                    logger.debug(strings[13]+ni.getDisplayName()+strings[5] +hasMacAddress + "");
                }
            }
            
            if( hasMacAddress ){
                mac = getMacString( ni );
                break;
            }
            
        }
        
        if(logger.isDebugEnabled() ){
            if(mac == null){
                logger.debug(strings[12] +hasMacAddress+ "");
            }
        }
        
        if(logger.isDebugEnabled()){
            if(mac != null){
                logger.debug(strings[12] +mac+ "");
            }
        }
        
        return mac;
    }    
    
    
   
    public static boolean verbose = false;
    /**
     * Entries are compared by exact string equality with formatted addresses in getAllMacs, so
     * they must use the same format as formatMacAddress.
     */
    public static final List<String> excludedMacs = new ArrayList<String>();
    static{
        excludedMacs.add(xorDecode(toXorChars("")));
    }
    
    /**
     * Returns every local MAC that is non-blank and not excluded, each followed by the separator
     * from the strings table, including after the last; returns "" when none qualify.
     */
    public static String getAllMacs() throws IOException{
        
        String macs = "";
        boolean hasMac = false;
        String _mac = null;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        for (NetworkInterface ni : list){
            
            // once set, stays set for the remaining interfaces
            if(ni != null){
                if(hasMacAddress(ni)){               
                    hasMac = true;
                }
            }
            
            // Once the sticky flag is set, later interfaces without a MAC still reach this block,
            // but their getMacString result is "" and the blank check below drops them.
            if(hasMac){
                _mac = getMacString(ni);
                if(_mac != null){
                    if(_mac.trim().length() > 0){
                        if(!excludedMacs.contains(_mac)){
                            macs += _mac+strings[2];
                        }
                    }
                }
            }
            
        }
        if(logger.isDebugEnabled()){
            if(macs.length() > 0){
                logger.debug(strings[4]+macs);
            }
        }
        
        // macs is never null, so this message is logged whenever debug is enabled.
        if(logger.isDebugEnabled()){
            if(macs != null){
                logger.debug(strings[3]);
            }
        }
        
        return macs;
        
    }    
    
    
    /**
     * Tries six lookups in order of decreasing strictness and returns the first non-null result.
     * Example: if the local host interface has a listed prefix, stage one rejects it, stage two
     * picks the first other acceptable interface, and if every usable interface has a listed
     * prefix, stage three returns the first of them anyway.
     */
    public static final String getMacAddress() throws IOException{        
        
        String match = null;
        
        match = getLocalHostMac();
        if(match != null){return match;}
        
        match = getFirstValidMac();
        if(match != null){return match;}
        
        match = getFirstUsableMac();
        if(match != null){return match;}
        
        
        match = getLocalHostMacStrict();
        if(match != null){return match;}
        
        match = getFirstUpMac();
        if(match != null){return match;}
        
        match = getFirstMac();
        if(match != null){return match;}
        
        
        // Every stage returned null here, so callers get an IOException instead of a null address.
        if(match == null){
            throw new IOException(noInterfaceMessage);
        }
        
        return match;
        
    }
    
    /**
     * Returns true if the formatted MAC of any current interface appears anywhere in the given
     * text, so a separator-joined list such as the output of getAllMacs can be passed. Exclusions
     * and prefix filters are not applied here.
     */
    public static final boolean matchesLocalMac( String mac ) throws IOException{
        
        if(mac == null || mac.trim().length() == 0){
            return false;
        }
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> list = Collections.list(ifaces);
        for (NetworkInterface ni : list){
            if(ni != null){
                if(hasMacAddress(ni)){
                    // Substring matching means the text must use exactly the formatMacAddress
                    // format; the same address written in a different case or with different
                    // separators does not match.
                    if(mac.contains( getMacString(ni) ) ){
                        return true;
                    }
                }
            }
        }
        
        return false;
        
    }
    
    /**
     * Prints the joined list of local addresses from getAllMacs.
     */
    public static void  main( String[] args )throws IOException{
        System.out.println(getAllMacs());
    }
    
    
    
   
    
    /**
     * Indexed by fixed positions throughout the class; it is assigned by the static block below,
     * which runs at class initialization before any static method can be called from outside.
     */
    private final static String[] strings;
    static{
        
        String[] a = {
            "",   //0
            "",   //1
            "",   //2
            "",   //3
            "",   //4
            "",   //5
            "",   //6
            "",   //7
            "",   //8
            "",   //9
            "",   //10
            "",   //11
            "",   //12
            "",   //13
            "",   //14
            "",   //15
            "",   //16
            "",   //17
            "",   //18
            "",   //19
            "",   //20
            "",   //21
            "",   //22
            "",   //23
        };
        
        // Each literal is converted into a new array and the final field is assigned once, after
        // all entries are filled.
        String[] b = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            String s = a[i];
            b[i] = xorDecode(toXorChars(s));
        }
        strings = b;
        
    }
    
    // single-character literals get an extra xor on their only character
    private static char[] toXorChars(String s) {
        // toCharArray returns a fresh array, so xorDecode can change it in place without affecting
        // the literal.
        char[] in = s.toCharArray();
        if(in.length < 2){
            in[0] = (char) (in[0] ^ (char) 93);
        }
        return in;
    }
    
    // decodes an encoded literal with a repeating five-value xor key
    private static String xorDecode(char[] in){
        int length = in.length;
        for (int i = 0; i < length; i++) {
            // The key cycles every five characters by i%5: for example, the character at index 7
            // has i%5 = 2 and is combined with 57, and the one at index 10 with 59.
            in[i] = (char) (in[i] ^ (char) ((i%5==0)?(char)59:((i%5==1)?(char)72:((i%5==2)?(char)57:((i%5==3)?(char)85:(char)93)))));
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(in).intern();
    }      
    
}
