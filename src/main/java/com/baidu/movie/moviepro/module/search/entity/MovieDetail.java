/*
 * Serializable record of one movie in the search results, with box office figures, people, poster,
 * type, rank, release date and run time; movieId is kept as a string.
 */
package com.baidu.movie.moviepro.module.search.entity;

import java.io.Serializable;

public class MovieDetail implements Serializable{
    private static final long serialVersionUID = 834561950251062441L;
    public long boxoffice;
    public String director;
    public long firstBox;
    public int focus;
    public String movieActor;
    public String movieId;
    public String movieName;
    public String moviePhoto;
    public String movieType;
    public int playType;
    public String playerType;
    public int rank;
    public String releaseDate;
    public String runTime;
}
