package jp.r246.themes.dark;

public final class R {
}
