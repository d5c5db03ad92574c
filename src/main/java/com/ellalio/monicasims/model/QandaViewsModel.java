/*
 * Holds one page of question-and-answer results: a Data block with the total result count, the
 * total page count and the list of QandaViewModel entries, all read through getters only.
 */
package com.ellalio.monicasims.model;

import java.util.ArrayList;

public class QandaViewsModel {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int totResults;
        private int totPages;
        /**
         * Never assigned in this class, so it stays null unless filled from outside.
         */
        private ArrayList<QandaViewModel> qanda;

        public int getTotResults() {
            return totResults;
        }

        public int getTotPages() {
            return totPages;
        }

        public ArrayList<QandaViewModel> getQanda() {
            return qanda;
        }
    }
}
