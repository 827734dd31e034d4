package mra.tryfilessenderapp;

public class resp extends android.app.Activity {
}
