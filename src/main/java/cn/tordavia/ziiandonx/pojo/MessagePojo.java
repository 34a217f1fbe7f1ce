/*
 * Holds the title and content of one message as plain fields with getters and setters. Both start
 * as empty strings, so an unset field reads as "" rather than null.
 */
package cn.tordavia.ziiandonx.pojo;

/**
 * 服务器下发的安灯消息
 */
public class MessagePojo {

    private String title = "";
    private String content = "";

    /*----get/set----*/
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
