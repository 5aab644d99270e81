package com.tencent.tac.social.share;

/**
 * The mini program object, wrapped for mini program data
 *
 */
public final class MiniProgramObject extends ShareObject  {

    private String userName;
    
    private String path;
    
    private String webPageUrl;
    
    /**
     * Creates a new mini program object
     * 
     * @param userName Mini-program id
     * @param path Mini-program path
     * @param webPageUrl Compatible link
     */
    public MiniProgramObject(String userName, String path, String webPageUrl) {
        // IntentChannel and its subclasses refuse any request whose first object is a
        // MiniProgramObject.
        this.webPageUrl = webPageUrl;
        this.userName = userName;
        this.path = path;
    }
}
