package com.gardefen.shop.activity;

/**
 * An expert's articles behind the expert page's "more" link: the same list, by the "authorID" extra,
 * as the study group's expert articles.
 */
public class ExpertArticleListMoreActivity extends StudyGroupExpertArticleListActivity {
}
