/*
 * Mirrors a nested video response: a request holding files, which hold a list of progressive
 * entries, each an integer profile and a url. Callers walk
 * getRequest().getFiles().getProgressive(), and any level is null unless filled from outside.
 */
package com.ellalio.monicasims.model;

import java.util.ArrayList;

public class VimeoVideoModel {
    private Request request;

    public Request getRequest() {
        return request;
    }

    public static class Request {
        private Files files;

        public Files getFiles() {
            return files;
        }

        public static class Files {
            private ArrayList<Progressive> progressive;

            public ArrayList<Progressive> getProgressive() {
                return progressive;
            }

            /**
             * One entry of the list, pairing a profile number with the address it can be fetched
             * from.
             */
            public static class Progressive {
                private int profile;
                private String url;

                public int getProfile() {
                    return profile;
                }

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
