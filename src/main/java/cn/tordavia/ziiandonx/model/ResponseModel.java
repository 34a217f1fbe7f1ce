/*
 * Generic envelope for a server answer, holding a success flag, a head string and a typed body.
 * Its fields use the same keys, successed, head and body, as the JSON that TestSupport.response
 * builds. Until a setter runs they read false, an empty string and null.
 */
package cn.tordavia.ziiandonx.model;

/**
 * 服务器返回结果
 */
public class ResponseModel<T> {

    private boolean successed = false;
    private String head = "";
    private T body = null;

    /*----get/set----*/
    public boolean isSuccessed() {
        return successed;
    }

    public void setSuccessed(boolean successed) {
        this.successed = successed;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

}
