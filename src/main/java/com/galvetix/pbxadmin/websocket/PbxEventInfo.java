/*
 * Parses one space-separated event line from the PBX into a typed event. Field 0 holds the tenant
 * and the first character of field 1 selects the type. Selected fields are decoded in place, and
 * park and line events get subclasses whose getKey returns the park id or the line resource
 * without its index. The accessors read fixed field positions, and several of them switch
 * positions by type.
 */
package com.galvetix.pbxadmin.websocket;

import com.galvetix.pbx.common.UserManager;
import com.galvetix.util.StringUtil;

public class PbxEventInfo {
    public static final short TYPE_NONE = 0;
    public static final short TYPE_UPDATE_TALKER = 1;
    public static final short TYPE_REMOVE_TALKER = 2;
    public static final short TYPE_PARK = 3;
    public static final short TYPE_REMOVE_PARK = 4;
    public static final short TYPE_LINE = 5;
    public static final short TYPE_LINE_RELEASED = 6;
    public static final short TYPE_REC_ON = 7;
    public static final short TYPE_REC_OFF = 8;
    public static final short TYPE_QUEUE_ENTER = 9;
    public static final short TYPE_QUEUE_EXIT = 10;
    
    /**
     * A lone '%' or '~' means an empty value. Otherwise "%20" is replaced before "%25", so "%2520"
     * becomes "%20" and not a space.
     */
    public static String decodeString(final String s) {
        if (s.length() == 1 && (s.charAt(0) == '%' || s.charAt(0) == '~')) {
            return "";
        } else {
            return StringUtil.replace(StringUtil.replace(s, "%20", " "), "%25", "%");
        }
    }
    
    public final short type;
    public final String[] s;
    protected PbxEventInfo(final short type, final String[] parts) {
        this.type = type;
        this.s = parts;
    }
    
    /**
     * Returns null for a line with fewer than two fields, an empty type field or an unknown type
     * letter. Each case indexes fields directly, so a 'U' line needs at least 12 fields or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static PbxEventInfo toPbxEventInfo(final String line) {
        final String[] pbxline = StringUtil.separateToArray(line, ' ');
        if (pbxline.length <= 1 || pbxline[1].length() == 0) { return null; }
        switch (pbxline[1].charAt(0)) {
        	case 'U':
        	    // For 'U' and 'R' the type field itself also goes through decodeString.
        	    pbxline[1] = decodeString(pbxline[1]);
        	    pbxline[2] = decodeString(pbxline[2]);
        	    pbxline[3] = decodeString(pbxline[3]);
                pbxline[8] = decodeString(pbxline[8]);
                pbxline[9] = decodeString(pbxline[9]);
                pbxline[11] = decodeString(pbxline[11]);
        		return new PbxEventInfo(TYPE_UPDATE_TALKER, pbxline);
        	case 'R':
        	    pbxline[1] = decodeString(pbxline[1]);
        	    pbxline[2] = decodeString(pbxline[2]);
                pbxline[3] = decodeString(pbxline[3]);
        		return new PbxEventInfo(TYPE_REMOVE_TALKER, pbxline);
        	case 'P':
        	    pbxline[2] = decodeString(pbxline[2]);
        	    pbxline[3] = decodeString(pbxline[3]);
        	    pbxline[4] = decodeString(pbxline[4]);
        		return new PbxParkEventInfo(TYPE_PARK, pbxline);
        	case 'Z':
        	    pbxline[2] = decodeString(pbxline[2]);
        		return new PbxParkEventInfo(TYPE_REMOVE_PARK, pbxline);
        	case 'L':
        	    // a single '-' marks an empty field
        	    if (pbxline[3].length() == 1 && pbxline[3].charAt(0) == '-') {
                    pbxline[3] = "";
                } 
        	    if (pbxline[4].length() == 1 && pbxline[4].charAt(0) == '-') {
        	        pbxline[4] = "";
                }
                // Field 5 is percent-decoded only when it is not the '-' placeholder.
                if (pbxline[5].length() == 1 && pbxline[5].charAt(0) == '-') {
                    pbxline[5] = "";
                } else {
                    pbxline[5] = decodeString(pbxline[5]);
                }
                if (pbxline[6].length() == 1 && pbxline[6].charAt(0) == '-') {
                    pbxline[6] = "";
                }
        		return new PbxLineEventInfo(TYPE_LINE, pbxline);
        	case 'J':
        		// Released-line, recording and the other undecoded types keep their fields exactly
        		// as received.
        		return new PbxLineEventInfo(TYPE_LINE_RELEASED, pbxline);
        	case 'C':
        		return new PbxEventInfo(TYPE_REC_ON, pbxline);
        	case 'B':
        		return new PbxEventInfo(TYPE_REC_OFF, pbxline);
        	case 'Q':
        	    pbxline[2] = decodeString(pbxline[2]);
        	    pbxline[5] = decodeString(pbxline[5]);
        		return new PbxEventInfo(TYPE_QUEUE_ENTER, pbxline);
        	case 'D':
        	    pbxline[2] = decodeString(pbxline[2]);
        	    pbxline[5] = decodeString(pbxline[5]);
        		return new PbxEventInfo(TYPE_QUEUE_EXIT, pbxline);
        }
        return null;
    }
    
    public String getLineResource() {
        return s[2];
    }
    public String getLineRoomId() {
        return s[3];
    }    
    public String getLineTalkerId() {
        return s[4];
    }
    public String getLineTalker() {
        return s[5];
    }
    
    public String getLineAssignedTalkerId() {
        return s[6];
    }
    
    /**
     * Null except in line events, which return the resource cut at its first '/'.
     */
    public String getLineResourceWithoutIndex() {
        return null;
    }
    
    public String getParkRid() {return s[3];}
    public String getParkId() {return s[2];}
    public String getParkTid() {return s[4];}
    
    public String getQueueUser() { return s[2]; } 
    public String getQueueRid() { return s[5]; } 
    
    
    /**
     * Events are keyed by the user in field 2 unless a subclass overrides this.
     */
    public String getKey() {return getUser();}  //default
    public boolean isValid() {return this.type != TYPE_NONE;}
    /**
     * In single-tenant mode field 0 is ignored and the fixed tenant name is used.
     */
    public String getTenant() {return (UserManager.TNT ? s[0] : UserManager.SINGLE_TENANT);}
    protected String getUser() {return s[2];}
    protected String getTheOtherNumber() {
        return (this.type == TYPE_UPDATE_TALKER ? s[3] : "");
    }
    
    protected String getDisplayName() {
        return (this.type == TYPE_UPDATE_TALKER ? s[8] : "");
    }
    
    protected String getDisplayNameOfTheOther() {
        return (this.type == TYPE_UPDATE_TALKER ? s[9] : "");
    }
    public short getResponseCode() {
        // The length checks on this method and the next two make trailing fields optional, so a
        // short remove line yields 0 or false instead of failing.
        if (this.type != TYPE_REMOVE_TALKER || s.length <= 6) { return 0;}
        return StringUtil.toShort(s[6], (short)0);
    }
    
    public boolean disconnectedByTheOther() {
        if (this.type != TYPE_REMOVE_TALKER || s.length <= 7) { return false;}
        return s[7].equals("-1");
    }
    
    public short getQ850Code() {
        if (this.type != TYPE_REMOVE_TALKER || s.length <= 8) { return 0;}
        return StringUtil.toShort(s[8], (short)0);
    }
    
    
    protected int getStatus() {
        // A remove event always reports status 12. Other events parse field 4 and give -1 when it
        // is not a number.
        if (this.type == TYPE_REMOVE_TALKER) {return 12;} 
        return StringUtil.toInt(s[4], -1);
    }
    
    protected String getRid() {
        return s[5];
    }
    
    protected String getTid() {
        // Remove and recording events carry the tid in field 3, and all other types carry it in
        // field 6.
        return (this.type == TYPE_REMOVE_TALKER || this.type == TYPE_REC_ON || this.type == TYPE_REC_OFF ? s[3] : s[6]);
    }
    
    protected long getTimestamp() {
        // Field 4 holds the timestamp for removals and field 10 for other types, and an unparsable
        // value gives -1.
        return StringUtil.toLong(this.type == TYPE_REMOVE_TALKER ? s[4] : s[10], -1);
    }
    
    protected String getLogId() {
        return (this.type == TYPE_REMOVE_TALKER ? "" : s[11]);
    }
    
    static class PbxParkEventInfo extends PbxEventInfo {
        public PbxParkEventInfo(short type, String[] parts) {
            super(type, parts);
        }
        
        @Override
        public String getKey() {return super.getParkId();}
    }
    
    /**
     * rwi is fixed at construction from field 2. For "trunk1/2", for example, it is "trunk1", and
     * a resource without '/' is kept whole.
     */
    static class PbxLineEventInfo extends PbxEventInfo {
        private final String rwi; 
        public PbxLineEventInfo(short type, String[] parts) {
            super(type, parts);
            String r = getLineResource();
            int idx = r.indexOf('/');
            if (idx >= 0) {
                rwi = r.substring(0, idx);
            } else {
                rwi = r;
            }
        }
        
        @Override
        public String getLineResourceWithoutIndex() {return rwi;}
        
        @Override
        public String getKey() {return rwi;}
    }
}
