package com.norvabex.nativediagnostic.communication.webservices;

/** The backend's answer to a file upload: {"data": {"filePath": "..."}}. */
public class ServerResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }
    }
}
